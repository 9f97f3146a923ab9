/*
 * UI tests for the overlays reached from the home screen (hours of service, fuel, services and
 * IFTA), run signed in against the local backend. home dismisses the disclaimer and feeds a GPS
 * fix; the fuel test relies on that fix for the state and location label it saves. Each test
 * drives the screen with the AppTestBase helpers, then checks both the view model state and the
 * store or backend it writes to.
 */
package com.quavelia.maps

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import com.quavelia.maps.net.QuaveLiaApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OverlaysTest : AppTestBase(signedIn = true) {
    private fun home() {
        click("I understand")
        fix(32.7767, -96.797)
    }

    @Test
    fun hosStatusIsLoggedAndPostedAndTheEldFlagShows() {
        // The backend's latest event has no position: a data diagnostic that the seeded log brings home.
        val then = System.currentTimeMillis() - 60_000
        // The event is posted without a position, and its time must appear as the last HosStore
        // segment once the app seeds the log from the backend.
        QuaveLiaApi.saveDuty(DutyStatus.OFF.ordinal, then)
        home()
        // Seeding happens in the background, so the test waits for it.
        waitFor("the seeded log") { HosStore.segments().isNotEmpty() }
        assertEquals(DutySegment(DutyStatus.OFF, then), HosStore.segments().last())
        click("HOURS OF SERVICE")
        waitFor("the diagnostic banner") { seen("ELD DATA DIAGNOSTIC EVENT", substring = true) }
        click("Personal")
        click("On Duty")
        assertEquals(DutyStatus.ON, HosStore.current())
        // The new ON status reaches the backend asynchronously; once it is the latest event, the
        // diagnostic banner clears.
        waitFor("the posted status") { QuaveLiaApi.listDuty()!!.events.last().first == DutyStatus.ON.ordinal }
        waitFor("the banner cleared") { !seen("ELD DATA DIAGNOSTIC EVENT", substring = true) }
        click("Close")
        assertFalse(state.showHos)
    }

    @Test
    fun fuelFillUpIsSavedWithItsStateAndPrice() {
        home()
        click("Fuel")
        val save = rule.onNode(hasText("Save fill-up") and hasClickAction())
        // Save stays disabled until a positive gallon amount is entered; "0" keeps it disabled.
        save.assertIsNotEnabled()
        type("Gallons", "0")
        save.assertIsNotEnabled()
        type("Gallons", "30")
        type("$ Total", "105")
        // 105 / 30 = 3.5, shown with three decimals.
        assertTrue(seen("3.500 \$/gal"))
        click("Save fill-up")
        // Waits until saving has finished and the reloaded list starts with the 105-dollar
        // fill-up.
        waitFor("the reloaded log") { !state.fuelSaving && state.fuel.firstOrNull()?.priceTotal == 105.0 }
        assertEquals("TX" to "Dallas, TX", state.fuel.first().state to state.fuel.first().locationLabel)
        assertTrue(seen("3.500 \$/gal") && seen("TX"))
        type("Gallons", "12")
        // Save is enabled again once the saving flag has cleared and gallons are entered.
        save.assertIsEnabled()
    }

    @Test
    fun servicesByKindAndRoutedTo() {
        home()
        click("Services")
        waitFor("services") { !state.servicesLoading && state.services.isNotEmpty() }
        // Without a filter the list mixes kinds; "Rest areas" leaves only rest_area entries.
        assertTrue(state.services.map { it.kind }.toSet().size > 1)
        click("Rest areas")
        waitFor("rest areas") { !state.servicesLoading && state.services.isNotEmpty() }
        assertTrue(state.services.all { it.kind == "rest_area" })
        val stop = state.services.first()
        // Clicking a service routes to it, with the service name as the destination label.
        click(stop.name)
        waitFor("the route there") { state.phase == Phase.OVERVIEW }
        assertEquals(stop.name, state.destination?.label)
    }

    @Test
    fun iftaTotalsAndReset() {
        home()
        IftaStore.addMiles("TX", 120.4); IftaStore.addMiles("OK", 35.0)
        click("IFTA")
        // The total row shows 120.4 + 35.0 = 155.4.
        assertTrue(seen("120.4 mi") && seen("35.0 mi") && seen("155.4 mi"))
        click("Reset IFTA miles")
        assertTrue(seen("No miles logged yet."))
        assertEquals(0.0, IftaStore.total(), 0.0)
    }
}
