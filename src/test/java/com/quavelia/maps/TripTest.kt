/*
 * Drives a whole trip signed in: search, the route overview, navigation with spoken instructions
 * and a speeding warning, a reroute, and ending the trip, then finds the saved trip and its IFTA
 * miles. GPS fixes are taken from the route's own points, so the app sees progress along it.
 */
package com.quavelia.maps

import android.os.Looper
import android.speech.tts.TextToSpeech
import com.quavelia.maps.net.QuaveLiaApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick

/** In a comma-decimal locale: what the app sends to the backend stays in its own dot-decimal format. */
@Config(qualifiers = "de-rDE")
@RunWith(RobolectricTestRunner::class)
class TripTest : AppTestBase(signedIn = true) {
    @Test
    fun planDriveFinishAndFindTheTrip() {
        click("I understand")
        assertEquals("a saved session goes straight home", Phase.HOME, state.phase)
        fix(32.7767, -96.797)
        click("New trip")
        type("Where to?", "Tu")
        // Two characters bring no suggestions; the full "Tulsa" does.
        assertTrue(state.suggestions.isEmpty())
        type("Where to?", "lsa")
        waitFor("suggestions") { seen("Tulsa, OK, 74103") }
        click("Tulsa, OK, 74103")
        waitFor("the overview") { state.phase == Phase.OVERVIEW }
        assertTrue(seen("ETA", substring = true))

        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The init listener is fired by hand so the app's speech engine counts as ready before
        // Start.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        click("Start")
        val pts = state.route!!.points
        repeat(25) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } // the state is looked up for IFTA
        assertTrue(tts.spokenTextList.any { "Keep right onto I-35" in it })

        // At point 30 and 60 mph, the banner and remaining distance are recorded for comparison at
        // point 200.
        fix(pts[30].lat, pts[30].lon, 60.0)
        val banner = state.maneuverText
        val left = state.remainingMeters
        fix(pts[200].lat, pts[200].lon, 80.0)
        assertNotEquals(banner, state.maneuverText)
        assertTrue(seen(state.maneuverText) && state.remainingMeters < left)
        // The fix at 80 mph is above 70, so the warning shows.
        assertTrue(seen("Slow down — over 70 mph"))
        assertTrue(tts.spokenTextList.any { state.maneuverText in it })

        // With voice off, nothing more is spoken, and at 60 mph the warning is gone.
        SettingsStore.voiceEnabled = false
        fix(pts[1200].lat, pts[1200].lon, 60.0)
        assertFalse(seen("Slow down", substring = true))
        assertFalse(tts.spokenTextList.any { state.maneuverText in it })

        val route = state.route
        // Two fixes off the route trigger a reroute, and the new route starts at the latest fix,
        // 35.001.
        fix(35.0, -96.0); fix(35.001, -96.0)
        waitFor("a new route") { state.route != route }
        assertEquals(35.001, state.route!!.points.first().lat, 1e-6)

        click("End trip")
        val title = "Dallas, TX → Tulsa, OK"
        waitFor("the summary's title") { seen(title) }
        // The trip is saved in the background; its state miles start with "TX:" because the drive
        // began in Texas.
        waitFor("the trip saved") { QuaveLiaApi.listTrips().any { it.stateMiles.startsWith("TX:") } }
        click("Done")
        click("Trips")
        waitFor("the trips list") { seen(title) }
        rule.onAllNodes(hasText(title)).onFirst().performClick()
        waitFor("the trip's miles by state") { seen("By state") }
        assertTrue(seen("TX"))
        // The IFTA store's largest state is TX, with more than 5 miles driven.
        assertTrue(IftaStore.totals().first().let { it.first == "TX" && it.second > 5.0 })
    }
}
