package com.quavelia.maps

import com.quavelia.maps.net.FuelRecord
import com.quavelia.maps.net.Place
import com.quavelia.maps.net.Poi
import com.quavelia.maps.net.RouteResult
import com.quavelia.maps.net.TripRecord

/** Everything the screen renders, in one immutable snapshot. */
data class UiState(
    val phase: Phase = Phase.DISCLAIMER,
    val busy: Boolean = false,
    val error: String? = null,

    // Search
    val suggestions: List<Place> = emptyList(),
    val origin: Place? = null,
    val destination: Place? = null,

    // Plan
    val route: RouteResult? = null,

    // Navigation
    val remainingMeters: Double = 0.0,
    val remainingMillis: Long = 0,
    val etaText: String = "",
    val currentLat: Double? = null,
    val currentLon: Double? = null,
    val bearing: Float = 0f,
    val maneuverText: String = "",
    val maneuverDistanceMeters: Double = 0.0,
    val maneuverSign: Int = 0,
    val currentSpeedMph: Int? = null,
    val speedLimitMph: Int? = null,
    // Whether the speed limit shown is a truck-specific one.
    val speedLimitIsTruck: Boolean = false,
    val tripStats: TripStats? = null,
    // Overlay visibility.
    val showSettings: Boolean = false,
    val showTrips: Boolean = false,
    val showHos: Boolean = false,
    val showIfta: Boolean = false,
    val showFuel: Boolean = false,
    // Fuel log.
    val fuelLoading: Boolean = false,
    val fuelSaving: Boolean = false,
    val fuel: List<FuelRecord> = emptyList(),
    val showServices: Boolean = false,
    // Saved trip log and the selected trip.
    val tripsLoading: Boolean = false,
    val trips: List<TripRecord> = emptyList(),
    val tripDetail: TripRecord? = null,
    // Nearby services search.
    val servicesLoading: Boolean = false,
    val servicesKind: String = "",
    val services: List<Poi> = emptyList(),
    // Upcoming stop along the route (null = none) and its distance in miles.
    val upcomingStop: Poi? = null,
    val upcomingStopMi: Double = 0.0,
    // POIs shown on the map layer.
    val mapPois: List<Poi> = emptyList(),
)
