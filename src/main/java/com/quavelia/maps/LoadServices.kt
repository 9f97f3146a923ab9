package com.quavelia.maps

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads POIs near the given position for a given `kind` (blank = no kind filter) into the state. */
internal suspend fun NavViewModel.loadServices(kind: String, lat: Double?, lon: Double?) {
    val kinds = if (kind.isBlank()) emptyList() else listOf(kind)
    // A failed lookup yields an empty list, which still replaces the current services.
    val found = withContext(Dispatchers.IO) { loadPois(lat, lon, kinds) }
    _state.value = _state.value.copy(services = found, servicesLoading = false)
}
