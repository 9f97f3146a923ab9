/*
 * Renders a trip's summary panel in Compose: a row of four headline figures (distance, duration,
 * average and top speed), then a per-state mileage list sorted from most to fewest miles when any
 * entries parse. The class holds the trip and an ink color, and its Content extension builds the
 * layout. Each headline figure goes through the private Stat column, and the duration text comes
 * from the duration helper, which takes milliseconds.
 */
package com.quavelia.maps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quavelia.maps.net.TripRecord
import com.quavelia.maps.ui.theme.PanelInk

internal class TripDetailStatsContent(
    private val trip: TripRecord,
    private val panelInk: Color,
) {
    @Composable
    fun ColumnScope.Content() {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Stat("Distance", "%.1f mi".format(trip.distanceMiles))
            // The trip stores its duration in seconds but duration takes milliseconds, so 3,900 s
            // becomes 3,900,000 ms and shows "1 h 05 min".
            Stat("Duration", duration(trip.durationSeconds * 1000))
            Stat("Avg", "${trip.avgSpeedMph} mph")
            Stat("Top", "${trip.maxSpeedMph} mph")
        }
        // stateMiles holds "STATE:miles" entries separated by ';'; malformed entries are skipped
        val byState = remember(trip) {
            // Parsing runs again only when trip changes; an empty stateMiles splits into a single
            // empty entry that fails the check below, which leaves the list empty.
            trip.stateMiles.split(";").mapNotNull { r ->
                val p = r.split(":")
                // An entry is kept only with exactly one colon and numeric miles: "CA:12.5" yields
                // ("CA", 12.5), while "CA" or "CA:x" is dropped.
                if (p.size == 2 && p[1].toDoubleOrNull() != null) p[0] to p[1].toDouble() else null
            }.sortedByDescending { it.second }
        }
        // When nothing parsed, the whole By state section, spacers included, is left out.
        if (byState.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text("By state", color = panelInk, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(4.dp))
            byState.forEach { (st, mi) ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(st, color = panelInk, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                    Text("%.1f mi".format(mi), color = panelInk, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
    }
}

/**
 * Stacks a small label over its bold value, left-aligned, for one headline figure.
 */
@Composable
private fun Stat(label: String, value: String) {
    Column(horizontalAlignment = Alignment.Start) {
        Text(label, color = PanelInk, style = MaterialTheme.typography.labelMedium)
        Text(value, color = PanelInk, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
    }
}

/** A duration as hours and minutes, e.g. 3,900,000 ms becomes "1 h 05 min" and 300,000 ms "5 min". */
internal fun duration(millis: Long): String {
    // Integer division drops leftover seconds, so 119,999 ms shows as 1 min.
    val min = millis / 60_000
    return if (min >= 60) "${min / 60} h ${"%02d".format(min % 60)} min" else "$min min"
}
