/*
 * Fetches points of interest near a position with an empty category list; any failure gives an
 * empty list.
 */
package com.quavelia.maps

import com.quavelia.maps.net.QuaveLiaApi
import com.quavelia.maps.net.Poi

internal suspend fun refreshMapPoisList(lat: Double, lon: Double): List<Poi> =
    runCatching { QuaveLiaApi.pois(lat, lon, emptyList(), 40.0, 120) }
        .getOrDefault(emptyList())
