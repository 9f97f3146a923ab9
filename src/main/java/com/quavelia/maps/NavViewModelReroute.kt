/*
 * Recomputes the route from the current position to the destination on the IO dispatcher and, on
 * success, swaps it into the navigation state and updates progress.
 */
package com.quavelia.maps

import com.quavelia.maps.net.Place
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NavViewModel.rerouteTo(lat: Double, lon: Double, dest: Place) {
    val rerouted = withContext(Dispatchers.IO) {
        rerouteRouteOrNull(Place(lat, lon, "Current location"), dest)
    }
    // A null result or one with no points leaves the state untouched; both branches clear the
    // rerouting flag.
    if (rerouted != null && rerouted.points.isNotEmpty()) {
        _state.value = _state.value.copy(
            route = rerouted,
            remainingMeters = rerouted.distanceMeters,
            remainingMillis = rerouted.timeMillis,
            etaText = etaFor(dest, rerouted.timeMillis),
        )
        rerouting = false
        updateProgress(lat, lon)
    } else {
        rerouting = false
    }
}
