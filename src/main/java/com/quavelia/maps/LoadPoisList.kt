package com.quavelia.maps

import com.quavelia.maps.net.QuaveLiaApi
import com.quavelia.maps.net.Poi

/** Lists POIs near the given position for the given kinds; empty on failure. */
internal suspend fun loadPois(lat: Double?, lon: Double?, kinds: List<String>): List<Poi> =
    runCatching { QuaveLiaApi.pois(lat!!, lon!!, kinds) }.getOrDefault(emptyList())
