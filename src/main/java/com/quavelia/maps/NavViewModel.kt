package com.quavelia.maps

import com.quavelia.maps.net.LngLat
import java.util.Locale
import kotlin.math.max

fun encodePolyline(points: List<LngLat>, maxPoints: Int): String {
    if (points.isEmpty()) return ""
    // maxPoints must be positive. Example: 10 points, maxPoints 4 gives step 2, keeping indices
    // 0,2,4,6,8, then 9 below.
    val step = max(1, points.size / maxPoints)
    val sb = StringBuilder()
    var i = 0
    while (i < points.size) {
        val p = points[i]
        if (sb.isNotEmpty()) sb.append(';')
        sb.append("%.5f,%.5f".format(Locale.US, p.lat, p.lon))
        i += step
    }
    // Adds the final point when stepping skipped it, so the output always ends there.
    if ((points.size - 1) % step != 0) {
        val p = points.last()
        sb.append(';').append("%.5f,%.5f".format(Locale.US, p.lat, p.lon))
    }
    return sb.toString()
}

/** Decode the ";"-joined lat,lon polyline back into path points. */
fun decodePolyline(encoded: String): List<LngLat> {
    if (encoded.isBlank()) return emptyList()
    return encoded.split(";").mapNotNull { p ->
        val c = p.split(",")
        if (c.size == 2) {
            val lat = c[0].toDoubleOrNull(); val lon = c[1].toDoubleOrNull()
            // Text is lat first; LngLat takes lon first.
            if (lat != null && lon != null) LngLat(lon, lat) else null
        } else null
    }
}
