package com.quavelia.maps

import com.quavelia.maps.net.QuaveLiaApi
import com.quavelia.maps.net.Place

/** Builds a "start → destination" title from reverse-geocoded places, falling back to the dest label. */
internal suspend fun tripTitle(startLat: Double?, startLon: Double?, dest: Place?, stats: TripStats): String {
    // The reverse calls are not wrapped, so their exceptions reach the caller.
    val from = if (startLat != null && startLon != null) QuaveLiaApi.reverse(startLat, startLon) else ""
    val to = if (dest != null) QuaveLiaApi.reverse(dest.lat, dest.lon) else ""
    // A resolved start alone is never used. Without a resolved destination, the title falls back
    // to the stats label.
    return when {
        from.isNotBlank() && to.isNotBlank() -> "$from → $to"
        to.isNotBlank() -> to
        else -> stats.destinationLabel
    }
}
