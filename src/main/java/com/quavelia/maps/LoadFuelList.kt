package com.quavelia.maps

import com.quavelia.maps.net.FuelRecord
import com.quavelia.maps.net.QuaveLiaApi

/** Lists the saved fuel entries; empty on failure. */
internal suspend fun loadFuelList(): List<FuelRecord> =
    runCatching { QuaveLiaApi.listFuel() }.getOrDefault(emptyList())
