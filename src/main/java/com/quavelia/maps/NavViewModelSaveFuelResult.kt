/*
 * Saves a fuel entry, returning a Result that holds any failure instead of throwing it.
 */
package com.quavelia.maps

import com.quavelia.maps.net.QuaveLiaApi

internal suspend fun saveFuelResult(gallons: Double, priceTotal: Double, state: String, label: String) =
    runCatching { QuaveLiaApi.saveFuel(gallons, priceTotal, state, label) }
