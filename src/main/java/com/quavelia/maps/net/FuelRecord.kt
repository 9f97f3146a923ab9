/*
 * Holds one fuel purchase: gallons, prices, state, location label and creation text.
 */
package com.quavelia.maps.net

data class FuelRecord(
    val created: String,
    val gallons: Double,
    val priceTotal: Double,
    val pricePerGallon: Double,
    val state: String,
    val locationLabel: String,
)
