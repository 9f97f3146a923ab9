/*
 * Fetches truck stops, rest areas and truck parking near a position; any failure, including a null
 * coordinate hitting the non-null assertion, gives an empty list.
 */
package com.quavelia.maps

import com.quavelia.maps.net.QuaveLiaApi
import com.quavelia.maps.net.Poi

internal suspend fun loadNearbyStops(lat: Double?, lon: Double?): List<Poi> =
    runCatching { QuaveLiaApi.pois(lat!!, lon!!, listOf("truck_stop","rest_area","truck_parking"), 15.0, 40) }
        .getOrDefault(emptyList())
