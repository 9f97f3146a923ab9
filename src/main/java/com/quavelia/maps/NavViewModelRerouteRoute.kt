/*
 * Requests a route between two places, returning null instead of throwing on any failure.
 */
package com.quavelia.maps

import com.quavelia.maps.net.QuaveLiaApi
import com.quavelia.maps.net.Place
import com.quavelia.maps.net.RouteResult

internal suspend fun rerouteRouteOrNull(from: Place, dest: Place): RouteResult? =
    runCatching { QuaveLiaApi.route(from, dest) }.getOrNull()
