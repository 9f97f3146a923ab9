/*
 * Draws the trip screens: planning with place search, a route overview before starting,
 * turn-by-turn navigation, the trip summary, and the saved-trips overlay with each trip's planned
 * and driven paths. Each screen draws the UiState it is given and passes actions to NavViewModel.
 * The only local state is PlanScreen's field text and TripsOverlay's remembered decoded paths.
 * distanceText, RemainingText and signArrow format the values the overview and navigation cards
 * share.
 */
package com.quavelia.maps

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quavelia.maps.net.Place
import com.quavelia.maps.ui.theme.Danger
import com.quavelia.maps.ui.theme.Ink
import com.quavelia.maps.ui.theme.Panel
import com.quavelia.maps.ui.theme.PanelInk
import com.quavelia.maps.ui.theme.RouteBlue

/**
 * The international mile in metres; internal makes it visible across the module.
 */
internal const val METERS_PER_MILE = 1609.344
/**
 * This orange colour marks the driven path in the trip detail map, which MapView draws thinner
 * over the planned path.
 */
private val Driven = Color(0xFFF97316)

/** Metres as miles, or feet under a tenth of a mile. */
private fun distanceText(meters: Double) =
    if (meters < 160) "${(meters * 3.28084).toInt()} ft" else "%.1f mi".format(meters / METERS_PER_MILE)

/** Distance and time left, with the arrival time at the destination. */
@Composable
private fun RemainingText(state: UiState) = Text(
    "${distanceText(state.remainingMeters)} · ${duration(state.remainingMillis)} · ETA ${state.etaText}",
    color = PanelInk, fontWeight = FontWeight.Bold,
)

@Composable
fun PlanScreen(state: UiState, vm: NavViewModel) {
    // The field text is local and kept apart from state.origin and state.destination: typing never
    // sets an endpoint, and only picking a place does.
    var destination by remember { mutableStateOf("") }
    var origin by remember { mutableStateOf("") }
    // The field typed in last gets the tapped suggestion.
    var editingOrigin by remember { mutableStateOf(false) }
    // pick sets both the field text and the view model's endpoint, so the field shows the chosen
    // label; which endpoint is set depends on editingOrigin.
    fun pick(p: Place) {
        if (editingOrigin) { origin = p.label; vm.setOrigin(p) } else { destination = p.label; vm.chooseDestination(p) }
    }
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Plan a trip", style = MaterialTheme.typography.headlineSmall, color = Ink, modifier = Modifier.weight(1f))
            TextButton(onClick = vm::goHome) { Text("Back", color = Ink) }
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                // Each keystroke marks the origin as the field being edited and asks for
                // suggestions. With nothing typed, the placeholder shows state.origin's label, or
                // the GPS wait text when there is no origin.
                OutlinedTextField(
                    origin, { origin = it; editingOrigin = true; vm.suggest(it) }, Modifier.fillMaxWidth(),
                    label = { Text("From") }, placeholder = { Text(state.origin?.label ?: "Waiting for GPS…") }, singleLine = true,
                )
                // Typing here clears editingOrigin, so suggestions tapped after this fill the
                // destination.
                OutlinedTextField(
                    destination, { destination = it; editingOrigin = false; vm.suggest(it) }, Modifier.fillMaxWidth(),
                    label = { Text("Where to?") }, singleLine = true,
                )
                // The busy text and the error can show at the same time.
                if (state.busy) Text("Finding a route…", color = PanelInk, modifier = Modifier.padding(top = 8.dp))
                state.error?.let { Text(it, color = Danger, modifier = Modifier.padding(top = 8.dp)) }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Both fields share one suggestion list, and pick routes each tap by editingOrigin.
        state.suggestions.forEach { PlaceRow(it.label) { pick(it) } }
        // Recent places are read once for this composition of the screen, so changes to
        // RecentStore while the screen stays open do not show here.
        val recent = remember { RecentStore.list() }
        // Recent places show only when there are no suggestions. Tapping one always sets the
        // destination, never the origin, and leaves the destination field's text unchanged.
        if (state.suggestions.isEmpty() && recent.isNotEmpty()) {
            Text("Recent", style = MaterialTheme.typography.titleMedium, color = Ink, modifier = Modifier.padding(vertical = 8.dp))
            recent.forEach { PlaceRow(it.label) { editingOrigin = false; vm.chooseDestination(it) } }
        }
    }
}

@Composable
private fun PlaceRow(label: String, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().padding(vertical = 3.dp).clickable(onClick = onClick)) {
        Text(label, color = PanelInk, modifier = Modifier.padding(12.dp))
    }
}

@Composable
fun OverviewScreen(state: UiState, vm: NavViewModel) {
    Box(Modifier.fillMaxSize()) {
        // Without follow, the map fits the route's bounds rather than centring on the position.
        MapView(state, Modifier.fillMaxSize())
        Card(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp)) {
            Column(Modifier.padding(16.dp)) {
                // The title is blank when no destination is set.
                Text(state.destination?.label.orEmpty(), color = PanelInk, style = MaterialTheme.typography.titleMedium)
                RemainingText(state)
                Spacer(Modifier.height(12.dp))
                Button(onClick = vm::startNavigation, modifier = Modifier.fillMaxWidth()) { Text("Start") }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = vm::editEndpoints) { Text("Edit") }
                    TextButton(onClick = vm::goHome) { Text("Cancel") }
                }
            }
        }
    }
}

/**
 * Maps the maneuver sign to an arrow glyph. The check for 4 runs first, so 4 gives the flag, while
 * 3 and 5 or more fall into the ">= 2" case and give the right arrow. -2 or less gives the left
 * arrow, -1 and 1 the diagonal arrows, and only 0 reaches the up arrow.
 */
private fun signArrow(sign: Int) = when {
    sign == 4 -> "⚑"
    sign <= -2 -> "←"
    sign == -1 -> "↖"
    sign == 1 -> "↗"
    sign >= 2 -> "→"
    else -> "↑"
}

@Composable
fun NavigationScreen(state: UiState, vm: NavViewModel) {
    Box(Modifier.fillMaxSize()) {
        // follow = true centres the map on the position with the nav zoom and tilt from
        // SettingsStore.
        MapView(state, Modifier.fillMaxSize(), follow = true)
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Card(colors = CardDefaults.cardColors(containerColor = RouteBlue), modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(signArrow(state.maneuverSign), color = Ink, style = MaterialTheme.typography.headlineMedium)
                    Column(Modifier.padding(start = 12.dp)) {
                        Text(distanceText(state.maneuverDistanceMeters), color = Ink, style = MaterialTheme.typography.headlineSmall)
                        Text(state.maneuverText, color = Ink)
                    }
                }
            }
            // The warning compares against the user's max speed setting, not the road's limit, and
            // shows only when the speed is known and strictly above it: 66 against a setting of 65
            // warns, while 65 does not.
            val speed = state.currentSpeedMph
            if (speed != null && speed > SettingsStore.maxSpeedMph) {
                Card(colors = CardDefaults.cardColors(containerColor = Danger), modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    Text("Slow down — over ${SettingsStore.maxSpeedMph} mph", color = Ink, modifier = Modifier.padding(12.dp), fontWeight = FontWeight.Bold)
                }
            }
        }
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // An unknown speed shows as 0 mph.
                Card { Text("${state.currentSpeedMph ?: 0} mph", color = PanelInk, modifier = Modifier.padding(12.dp), fontWeight = FontWeight.Bold) }
                state.speedLimitMph?.let {
                    // The if-else is the right side of the +, so a truck limit of 55 reads "Limit
                    // 55 (truck)" and any other limit reads just "Limit 55".
                    Card { Text("Limit $it" + if (state.speedLimitIsTruck) " (truck)" else "", color = PanelInk, modifier = Modifier.padding(12.dp)) }
                }
            }
            state.upcomingStop?.let {
                // The distance to the stop has one decimal, so 12.34 reads "12.3 mi".
                Text("Next stop: ${it.name} · ${"%.1f".format(state.upcomingStopMi)} mi", color = Ink, modifier = Modifier.padding(vertical = 6.dp))
            }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    RemainingText(state)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The trip has two ways out: End trip calls completeTrip and Cancel calls
                        // cancelTrip.
                        Button(onClick = vm::completeTrip) { Text("End trip") }
                        TextButton(onClick = vm::cancelTrip) { Text("Cancel") }
                    }
                }
            }
        }
    }
}

@Composable
fun SummaryScreen(state: UiState, vm: NavViewModel) {
    // Nothing is drawn until tripStats is set, because the early return leaves the screen blank.
    val stats = state.tripStats ?: return
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center) {
        Text(stats.title.ifBlank { "Trip complete" }, style = MaterialTheme.typography.headlineSmall, color = Ink)
        Spacer(Modifier.height(12.dp))
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                // The rows appear in this order; the speeds are shown as given, and the over-limit
                // figure is a count of samples.
                listOf(
                    "Distance" to "%.1f mi".format(stats.distanceMiles),
                    "Duration" to duration(stats.durationMillis),
                    "Average speed" to "${stats.avgSpeedMph} mph",
                    "Top speed" to "${stats.maxSpeedMph} mph",
                    "Over the limit" to "${stats.overLimitSamples} samples",
                ).forEach { (k, v) ->
                    Row(Modifier.fillMaxWidth()) {
                        Text(k, color = PanelInk, modifier = Modifier.weight(1f))
                        Text(v, color = PanelInk, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        Button(onClick = vm::dismissSummary, modifier = Modifier.fillMaxWidth()) { Text("Done") }
    }
}

/** Saved trips, and one trip's detail with its planned and driven paths. */
@Composable
fun TripsOverlay(state: UiState, vm: NavViewModel) {
    // An open trip detail takes over the whole overlay: the detail page is drawn and the function
    // returns, so the list never shows at the same time. Close on the detail page calls
    // closeTripDetail, not closeTrips.
    val trip = state.tripDetail
    if (trip != null) {
        OverlayPage(trip.title.ifBlank { trip.destination }, vm::closeTripDetail) {
            Card(Modifier.fillMaxWidth()) { with(TripDetailStatsContent(trip, PanelInk)) { Content() } }
            Spacer(Modifier.height(12.dp))
            // Both polylines are decoded once per trip and kept until tripDetail changes. The
            // planned path comes first, so MapView draws it at 6 dp, and the driven path comes
            // second at 3 dp over it.
            val paths = remember(trip) { listOf(decodePolyline(trip.plannedPolyline) to RouteBlue, decodePolyline(trip.actualPolyline) to Driven) }
            // Passing paths makes MapView fit these two lines instead of the current route.
            MapView(state, Modifier.fillMaxWidth().height(320.dp), paths = paths)
            Text("Blue: planned · orange: driven", color = Ink, style = MaterialTheme.typography.bodySmall)
        }
        return
    }
    OverlayPage("Trips", vm::closeTrips) {
        // The loading and empty messages never show together, and rows still appear under Loading
        // if some trips are already held.
        if (state.tripsLoading) Text("Loading…", color = Ink)
        else if (state.trips.isEmpty()) Text("No saved trips yet.", color = Ink)
        state.trips.forEach { t ->
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { vm.openTripDetail(t) }, colors = CardDefaults.cardColors(containerColor = Panel)) {
                Column(Modifier.padding(12.dp)) {
                    Text(t.title.ifBlank { t.destination }, color = PanelInk, fontWeight = FontWeight.Bold)
                    // durationSeconds is multiplied by 1000 because everywhere else in this file
                    // duration receives milliseconds; for example, 5400 s becomes 5,400,000 ms.
                    Text("${t.created.take(10)} · ${"%.1f".format(t.distanceMiles)} mi · ${duration(t.durationSeconds * 1000)}", color = PanelInk)
                }
            }
        }
    }
}
