package com.quavelia.maps.net

/** A speed-limit span (km/h) from index [from] to index [to]. */
data class SpeedSpan(val from: Int, val to: Int, val kmh: Double)
