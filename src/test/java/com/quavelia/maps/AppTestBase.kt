/*
 * Base class for the UI tests: runs MainActivity through a Compose rule against the local backend,
 * with fine location granted, and offers helpers to feed GPS fixes, wait for conditions, click,
 * type and read the screen. The setup rule has order 0, so the backend is up, the permission is
 * granted and the session is set (logged out, or signed in when signedIn is true) before the
 * order-1 rule launches the activity. The helpers idle the main looper and the Compose rule after
 * acting, so later assertions see settled state.
 */
package com.quavelia.maps

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.quavelia.maps.net.QuaveLiaApi
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** MainActivity against the backend stand-in, with the location permission granted and GPS fixes to feed. */
abstract class AppTestBase(private val signedIn: Boolean = false) {
    @get:Rule(order = 0)
    val setup = object : ExternalResource() {
        override fun before() {
            TestBackend.start()
            shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            QuaveLiaApi.logout()
            if (signedIn) check(QuaveLiaApi.login(TestBackend.USER, TestBackend.PASSWORD))
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each read returns the view model's current state rather than a snapshot.
     */
    val state get() = rule.activity.vm.state.value

    fun fix(lat: Double, lon: Double, mph: Double? = null) {
        val gps = rule.activity.getSystemService(LocationManager::class.java)
        shadowOf(gps).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis()
            // Location speed is in metres per second: 60 mph / 2.2369363 ≈ 26.8 m/s.
            if (mph != null) speed = (mph / 2.2369363).toFloat()
        })
        // Idling the main looper delivers the simulated fix to listeners before Compose settles.
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitForIdle()
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        // Polls every 20 ms for up to 15 seconds, idling the main looper each round so callbacks
        // posted by background work run.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        rule.waitForIdle()
    }

    fun click(text: String) {
        // The scroll is attempted inside runCatching because it throws for nodes outside a
        // scrollable container; the click happens either way.
        rule.onNode(hasText(text) and hasClickAction()).apply { runCatching { performScrollTo() } }.performClick()
        rule.waitForIdle()
    }

    /**
     * Finds the editable field whose text, including its label, matches label; performTextInput
     * adds to what is already there.
     */
    fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    /** Clicks the switch on the same row as [label]. */
    fun toggle(label: String) {
        // Takes the vertical centre of the label and clicks the first toggleable node whose
        // top-to-bottom bounds contain it.
        val y = rule.onNode(hasText(label)).apply { runCatching { performScrollTo() } }.fetchSemanticsNode().boundsInRoot.center.y
        rule.onAllNodes(isToggleable()).filter(SemanticsMatcher("row of $label") { y in it.boundsInRoot.top..it.boundsInRoot.bottom })
            .onFirst().performClick()
    }

    /**
     * True when at least one node shows the text, matched in full unless substring is set.
     */
    fun seen(text: String, substring: Boolean = false) = rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
}
