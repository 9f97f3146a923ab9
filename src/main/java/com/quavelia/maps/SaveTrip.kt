/*
 * Maps a finished trip's stats, elapsed time and planned and actual polylines onto one backend
 * save call, flattening the stats object into named fields.
 */
package com.quavelia.maps

import com.quavelia.maps.net.QuaveLiaApi

/** Best-effort: saves a completed trip to the account. Any failure is ignored. */
internal suspend fun saveCompletedTrip(
    title: String,
    stats: TripStats,
    durationMillis: Long,
    plannedPolyline: String,
    actualPolyline: String,
    stateMilesJson: String,
) {
    runCatching {
        // Duration is sent in whole seconds; integer division truncates, so 125999 ms becomes 125.
        QuaveLiaApi.saveTrip(
            title = title,
            destination = stats.destinationLabel,
            distanceMiles = stats.distanceMiles,
            durationSeconds = durationMillis / 1000,
            avgSpeedMph = stats.avgSpeedMph,
            maxSpeedMph = stats.maxSpeedMph,
            overLimitCount = stats.overLimitSamples,
            plannedPolyline = plannedPolyline,
            actualPolyline = actualPolyline,
            stateMiles = stateMilesJson,
        )
    }
}
