package com.quavelia.maps

import com.quavelia.maps.net.LngLat
import com.quavelia.maps.net.QuaveLiaApi
import com.quavelia.maps.net.Place

/** Search places near [near]; empty list on error. */
suspend fun searchPlaces(query: String, near: LngLat?): List<Place> =
    runCatching { QuaveLiaApi.search(query, near) }.getOrDefault(emptyList())
