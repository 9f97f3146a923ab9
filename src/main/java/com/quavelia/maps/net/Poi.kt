package com.quavelia.maps.net

/** A POI with its distance in miles. */
data class Poi(
    val name: String, val kind: String, val brand: String,
    val lat: Double, val lon: Double, val distanceMi: Double
)
