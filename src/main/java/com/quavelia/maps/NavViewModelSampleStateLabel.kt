/*
 * Reverse-geocodes a coordinate into a label; failures give an empty string.
 */
package com.quavelia.maps

import com.quavelia.maps.net.QuaveLiaApi

internal suspend fun sampleStateLabel(lat: Double, lon: Double): String =
    runCatching { QuaveLiaApi.reverse(lat, lon) }.getOrDefault("")
