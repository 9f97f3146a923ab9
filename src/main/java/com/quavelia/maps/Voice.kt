package com.quavelia.maps

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/**
 * Drives spoken guidance from the navigation UiState. Announces the upcoming
 * maneuver when it appears (with distance for far ones), re-announces when the
 * turn is imminent, and handles re-route ("Recalculating") and arrival.
 */
@Composable
fun VoiceGuidance(state: UiState) {
    val ctx = LocalContext.current
    val tts = remember { TtsSpeaker(ctx) }
    DisposableEffect(Unit) { onDispose { tts.shutdown() } }

    var lastManeuver by remember { mutableStateOf("") }
    var imminentDone by remember { mutableStateOf(false) }
    var arrivedDone by remember { mutableStateOf(false) }
    var lastRouteId by remember { mutableStateOf<Int?>(null) }

    // Track the route identity; a different route while navigating means a re-route.
    LaunchedEffect(state.route, state.phase) {
        if (state.phase != Phase.NAVIGATING) {
            // Recording the route while not navigating keeps the route shown when navigation
            // starts from being announced as a re-route.
            lastRouteId = state.route?.hashCode()
            return@LaunchedEffect
        }
        // A new route whose hash equals the old one is not treated as a re-route.
        val rid = state.route?.hashCode()
        if (lastRouteId != null && rid != null && rid != lastRouteId) {
            if (SettingsStore.voiceEnabled) tts.speak("Recalculating.", true)
            // Clearing these makes the first maneuver on the new route be announced in full, even
            // if its text matches the old one.
            lastManeuver = ""; imminentDone = false
        }
        lastRouteId = rid
    }
    // Reset per-trip state when navigation is not running.
    LaunchedEffect(state.phase) {
        if (state.phase != Phase.NAVIGATING) {
            lastManeuver = ""; imminentDone = false; arrivedDone = false
        }
    }

    // Maneuver changed (upcoming) or, for the imminent one, distance closing in.
    LaunchedEffect(state.maneuverText, state.maneuverDistanceMeters) {
        if (state.phase != Phase.NAVIGATING || !SettingsStore.voiceEnabled) return@LaunchedEffect
        val text = state.maneuverText
        if (text.isNotBlank() && text != lastManeuver) {
            // A new maneuver has become current.
            lastManeuver = text
            imminentDone = false
            val d = state.maneuverDistanceMeters
            // For example, 250 m becomes "In 800 feet, " and 500 m becomes "In 0.3 miles, ".
            val prefix = if (d > 240) "In ${spokenDistance(d)}, " else ""
            tts.speak(prefix + text)
        } else if (text.isNotBlank() && text == lastManeuver && !imminentDone) {
            val d = state.maneuverDistanceMeters
            // Zero is left out, so a distance of 0 never triggers the re-announcement.
            if (d in 1.0..170.0) {
                imminentDone = true
                tts.speak(text) // re-announce when the turn is imminent
            }
        }
    }

    // Arrival.
    LaunchedEffect(state.remainingMeters) {
        if (state.phase != Phase.NAVIGATING || !SettingsStore.voiceEnabled) return@LaunchedEffect
        // Zero is left out here too, so arrival is not spoken while the remaining distance reads
        // 0.
        if (!arrivedDone && state.remainingMeters in 1.0..140.0) {
            arrivedDone = true
            tts.speak("You have arrived at your destination.")
        }
    }
}

/** Human-friendly distance for spoken guidance, rounded the way people talk. */
private fun spokenDistance(meters: Double): String {
    val ft = meters * 3.28084
    return when {
        // Rounds down to whole hundreds, so 820 ft becomes "800 feet".
        ft < 1000 -> ((ft / 100).toInt() * 100).let { "$it feet" }
        else -> {
            val mi = meters / METERS_PER_MILE
            // Rounds down to tenths, so 2.47 mi becomes "2.4 miles".
            if (mi < 1) "${(mi * 10).toInt() / 10.0} miles" else "${mi.toInt()}.${((mi - mi.toInt()) * 10).toInt()} miles"
        }
    }
}
