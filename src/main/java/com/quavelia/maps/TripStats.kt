/*
 * Figures for a finished trip, shown in the summary and saved with its title.
 */
package com.quavelia.maps

data class TripStats(
    val distanceMiles: Double,
    val durationMillis: Long,
    val avgSpeedMph: Int,
    val maxSpeedMph: Int,
    val overLimitSamples: Int,
    val destinationLabel: String,
    val title: String = "",            // trip name
)
