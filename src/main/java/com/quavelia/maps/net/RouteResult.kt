package com.quavelia.maps.net

/** A truck route with its general and truck speed-limit spans. */
data class RouteResult(
    val distanceMeters: Double,
    val timeMillis: Long,
    val points: List<LngLat>,
    val steps: List<Step>,
    val speedLimits: List<SpeedSpan> = emptyList(),
    val truckSpeedLimits: List<SpeedSpan> = emptyList(),
)
