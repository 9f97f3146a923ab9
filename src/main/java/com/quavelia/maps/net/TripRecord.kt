package com.quavelia.maps.net

/**
 * A completed-trip record.
 */
data class TripRecord(
    val created: String,
    val title: String,
    val destination: String,
    val distanceMiles: Double,
    val durationSeconds: Long,
    val avgSpeedMph: Int,
    val maxSpeedMph: Int,
    val overLimitCount: Int,
    val plannedPolyline: String = "",
    val actualPolyline: String = "",
    val stateMiles: String = "",
)
