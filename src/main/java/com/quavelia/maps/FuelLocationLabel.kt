/*
 * Reverse-geocodes a coordinate into a label; any failure yields an empty string.
 */
package com.quavelia.maps

import com.quavelia.maps.net.QuaveLiaApi

internal suspend fun fuelLocationLabel(lat: Double, lon: Double): String =
    runCatching { QuaveLiaApi.reverse(lat, lon) }.getOrDefault("")
