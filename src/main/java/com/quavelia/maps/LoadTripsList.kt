package com.quavelia.maps

import com.quavelia.maps.net.QuaveLiaApi
import com.quavelia.maps.net.TripRecord

/** Lists the saved trips; empty on failure. */
internal suspend fun loadTrips(): List<TripRecord> =
    runCatching { QuaveLiaApi.listTrips() }.getOrDefault(emptyList())
