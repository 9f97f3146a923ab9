package com.quavelia.maps

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp
import com.quavelia.maps.net.LngLat
import com.quavelia.maps.ui.theme.Primary
import com.quavelia.maps.ui.theme.RouteBlue
import java.time.LocalTime
import kotlin.math.cos
import kotlin.math.pow

/**
 * The map: a plain Canvas drawing of the route (or the given [paths]), the POIs and the position puck turned
 * by the bearing. While [follow] is set it centres on the position with the nav-camera zoom and tilt;
 * otherwise it fits what it shows. Darker at night when auto night map is on.
 */
@Composable
fun MapView(state: UiState, modifier: Modifier, follow: Boolean = false, paths: List<Pair<List<LngLat>, Color>>? = null) {
    val lines = paths ?: state.route?.let { listOf(it.points to RouteBlue) }.orEmpty()
    val hour = LocalTime.now().hour
    val night = SettingsStore.autoNightMap && (hour >= 19 || hour < 6)
    val zoom = SettingsStore.navZoom
    val tilt = SettingsStore.navTilt
    Canvas(modifier.clipToBounds()) {
        drawRect(if (night) Color(0xFF1B2433) else Color(0xFFE8E4D8))
        val here = if (state.currentLat != null && state.currentLon != null) LngLat(state.currentLon, state.currentLat) else null
        val shown = lines.flatMap { it.first }.ifEmpty { listOfNotNull(here) + state.mapPois.map { LngLat(it.lon, it.lat) } }
        val west = shown.minOfOrNull { it.lon } ?: -97.0; val east = shown.maxOfOrNull { it.lon } ?: -97.0
        val south = shown.minOfOrNull { it.lat } ?: 33.0; val north = shown.maxOfOrNull { it.lat } ?: 33.0
        val center = if (follow && here != null) here else LngLat((west + east) / 2, (south + north) / 2)
        val kx = 111_320.0 * cos(Math.toRadians(center.lat))
        val ky = 110_540.0
        // Metres per pixel: the nav zoom (web-map style) while following, else what fits the drawing.
        val mpp = if (follow) 156_543.0 * cos(Math.toRadians(center.lat)) / 2.0.pow(zoom) / density
        else maxOf(
            (east - west) * kx / (size.width * 0.85),
            (north - south) * ky / (size.height * 0.85),
            5.0,
        )
        // Tilt foreshortens the view ahead of the puck.
        val squash = if (follow) cos(Math.toRadians(tilt)).toFloat().coerceAtLeast(0.35f) else 1f
        fun at(p: LngLat) = Offset(
            size.width / 2 + ((p.lon - center.lon) * kx / mpp).toFloat(),
            size.height / 2 - ((p.lat - center.lat) * ky / mpp).toFloat() * squash,
        )
        // Later lines are thinner, so a driven path still shows the planned one under it.
        lines.forEachIndexed { i, (pts, color) ->
            if (pts.size < 2) return@forEachIndexed
            val path = Path().apply { moveTo(at(pts[0]).x, at(pts[0]).y); pts.drop(1).forEach { at(it).let { o -> lineTo(o.x, o.y) } } }
            drawPath(path, color, style = Stroke(width = (6 - 3 * minOf(i, 1)).dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
        state.mapPois.forEach { drawCircle(Color(0xFFF59E0B), 5.dp.toPx(), at(LngLat(it.lon, it.lat))) }
        if (here != null) {
            val o = at(here)
            val r = 11.dp.toPx()
            rotate(state.bearing, o) {
                drawPath(Path().apply {
                    moveTo(o.x, o.y - r); lineTo(o.x + r * 0.75f, o.y + r * 0.8f); lineTo(o.x, o.y + r * 0.35f); lineTo(o.x - r * 0.75f, o.y + r * 0.8f); close()
                }, Primary)
            }
        }
    }
}
