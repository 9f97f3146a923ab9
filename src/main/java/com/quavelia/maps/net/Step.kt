package com.quavelia.maps.net

/** A single turn-by-turn step. */
data class Step(
    val text: String,
    val distanceMeters: Double,
    val sign: Int,
    val interval: List<Int>,
)
