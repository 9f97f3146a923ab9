/*
 * Holds a labelled point; lat comes before lon here, unlike LngLat's order.
 */
package com.quavelia.maps.net

data class Place(val lat: Double, val lon: Double, val label: String)
