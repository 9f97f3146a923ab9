package com.quavelia.maps

import com.quavelia.maps.net.QuaveLiaApi
import com.quavelia.maps.net.Place
import com.quavelia.maps.net.RouteResult

/** Fetches a route via the QuaveLia backend; null on any failure. */
internal suspend fun fetchRoute(o: Place, d: Place): RouteResult? =
    runCatching { QuaveLiaApi.route(o, d) }.getOrNull()
