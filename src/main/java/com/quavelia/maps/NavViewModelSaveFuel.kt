package com.quavelia.maps

import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NavViewModel.saveFuelAndReload(lat: Double?, lon: Double?, gallons: Double, priceTotal: Double) {
    // Without both coordinates the label, and so the state, stays empty.
    val label = if (lat != null && lon != null) {
        withContext(Dispatchers.IO) { fuelLocationLabel(lat, lon) }
    } else ""
    // Two- or three-letter region code after the last comma of the address.
    val state = label.substringAfterLast(",").trim().uppercase(Locale.ROOT).takeIf { it.length in 2..3 }.orEmpty()

    withContext(Dispatchers.IO) {
        saveFuelResult(gallons, priceTotal, state, label)
    }
    // Saving ends and the log reloads even when the save failed.
    _state.value = _state.value.copy(fuelSaving = false)
    loadFuel()
}
