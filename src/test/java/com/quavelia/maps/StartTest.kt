/*
 * One UI walk-through starting logged out: the disclaimer, a failed then a successful sign-in,
 * truck stops loaded around a GPS fix, the Avoid tolls setting changing a route, and signing out
 * back to the login screen.
 */
package com.quavelia.maps

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import com.quavelia.maps.net.Place
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTestBase() {
    @Test
    fun disclaimerSignInHomeSettingsAndSignOut() {
        assertTrue(seen("Before you drive"))
        click("I understand")
        type("Username", TestBackend.USER)
        type("Password", "not the password")
        click("Sign in")
        waitFor("the error") { seen("Couldn't sign in", substring = true) }
        assertTrue(state.phase == Phase.LOGIN)
        // Replaced rather than typed, because performTextInput would add to the wrong password
        // already in the field.
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextReplacement(TestBackend.PASSWORD)
        click("Sign in")
        waitFor("home") { seen("New trip") }

        fix(33.2148, -97.1331)
        // Map POIs load in the background after a fix arrives.
        waitFor("truck stops on the map") { state.mapPois.isNotEmpty() }
        assertTrue(state.mapPois.any { it.kind == "truck_stop" })

        click("Settings")
        toggle("Avoid tolls")
        assertTrue(SettingsStore.avoidTolls)
        // The destination is chosen directly on the view model, skipping the search screen.
        rule.activity.vm.chooseDestination(Place(36.154, -95.9928, "Tulsa, OK"))
        waitFor("a route") { state.route != null }
        // With tolls avoided, no step mentions a Turnpike.
        assertFalse(state.route!!.steps.any { "Turnpike" in it.text })

        click("Sign out")
        waitFor("sign-in") { seen("Username") }
        assertTrue(state.phase == Phase.LOGIN)
    }
}
