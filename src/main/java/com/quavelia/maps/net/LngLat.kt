package com.quavelia.maps.net

/** A single route coordinate as [lon, lat]. */
data class LngLat(val lon: Double, val lat: Double)
