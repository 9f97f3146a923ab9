/*
 * Exercises QuaveLiaApi end to end against a local backend process under Robolectric: sign-in and
 * session persistence, routing that depends on the SettingsStore truck options, trip and fuel
 * storage, and duty events with their ELD flags. Every test starts from the @Before method, so
 * each one runs with the backend up, both singletons initialised and a freshly signed-in session.
 * Trips, fuel and duty events stay in the backend between tests, so the trip test tags its title
 * with nanoTime to find its own trip among older ones.
 */
package com.quavelia.maps

import androidx.test.core.app.ApplicationProvider
import com.quavelia.maps.net.Place
import com.quavelia.maps.net.QuaveLiaApi
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The client's own rules, through QuaveLiaApi against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Before
    fun signIn() {
        TestBackend.start()
        // SettingsStore is initialised here because the route test sets its fields and expects
        // route() to follow them.
        QuaveLiaApi.init(ctx); SettingsStore.init(ctx)
        QuaveLiaApi.logout()
        // A failed login returns false and leaves no session, checked before the real sign-in.
        assertFalse(QuaveLiaApi.login(TestBackend.USER, "wrong password"))
        assertFalse(QuaveLiaApi.isLoggedIn())
        assertTrue(QuaveLiaApi.login(TestBackend.USER, TestBackend.PASSWORD))
    }

    @Test
    fun sessionSurvivesARestartUntilLogout() {
        // A restart: the in-memory cookies are gone, init restores them from the saved preferences.
        fun forgetCookies() = (QuaveLiaApi::class.java.getDeclaredField("cookieStore").apply { isAccessible = true }
            .get(QuaveLiaApi) as ConcurrentHashMap<*, *>).clear()
        // Clearing only the in-memory map must end the session, so isLoggedIn reads these cookies
        // and not the saved preferences.
        forgetCookies()
        assertFalse(QuaveLiaApi.isLoggedIn())
        QuaveLiaApi.init(ctx)
        assertTrue(QuaveLiaApi.isLoggedIn())
        // reverse() returns non-blank text with a session and an empty string without one (see the
        // last assertion).
        assertTrue(QuaveLiaApi.reverse(33.0, -97.0).isNotBlank())
        QuaveLiaApi.logout()
        // Logout must also drop the saved cookies; otherwise the following init would restore the
        // session and the next check would fail.
        forgetCookies(); QuaveLiaApi.init(ctx)
        assertFalse(QuaveLiaApi.isLoggedIn())
        assertEquals("", QuaveLiaApi.reverse(33.0, -97.0))
    }

    @Test
    fun truckSettingsChangeTheRoute() {
        Locale.setDefault(Locale.GERMANY) // a comma decimal separator; Robolectric sets it back for each test
        val dallas = Place(32.78, -96.80, "Dallas"); val tulsa = Place(36.15, -95.99, "Tulsa")
        // Keeps the road name after " onto ", e.g. "Turn left onto US-69" gives "US-69"; a step
        // without " onto " keeps its whole text.
        fun roads() = QuaveLiaApi.route(dallas, tulsa)!!.steps.map { it.text.substringAfter(" onto ") }
        SettingsStore.truckMode = false
        val car = roads()
        assertTrue("US-69" in car)
        SettingsStore.truckMode = true
        val truck = roads()
        assertFalse("US-69 has a weight limit under 80,000 lb", "US-69" in truck)
        assertTrue("Turner Turnpike" in truck)
        SettingsStore.avoidTolls = true
        assertTrue(roads().none { it.contains("Turnpike") })
        // With truck mode still on, tolls allowed and a 60 klbs weight, the car route comes back,
        // so the weight excludes US-69, not truck mode alone.
        SettingsStore.avoidTolls = false; SettingsStore.weightKlbs = 60.0
        assertEquals(car, roads())
    }

    @Test
    fun savedTripAndFuelAreListed() {
        val title = "Dallas, TX → Tulsa, OK #${System.nanoTime()}"
        // The asserted fields show 292.4 is the distance in miles, 15_000 the duration in seconds
        // and 71 the maximum speed; the state-miles string sums to 292.4 (120.0 + 172.4) and must
        // return unchanged.
        assertTrue(QuaveLiaApi.saveTrip(title, "Tulsa", 292.4, 15_000, 65, 71, 2, "32.78,-96.80;36.15,-95.99", "", "TX:120.0;OK:172.4"))
        val trip = QuaveLiaApi.listTrips().first { it.title == title }
        assertEquals(listOf(292.4, 15_000.0, 71.0), listOf(trip.distanceMiles, trip.durationSeconds.toDouble(), trip.maxSpeedMph.toDouble()))
        assertEquals("TX:120.0;OK:172.4", trip.stateMiles)
        assertTrue(QuaveLiaApi.saveFuel(30.0, 105.0, "OK", "Ardmore, OK"))
        val fuel = QuaveLiaApi.listFuel().first()
        // The price per gallon is derived: 105.0 / 30.0 = 3.5. Taking first() relies on the newest
        // fill-up being listed first.
        assertEquals(3.5, fuel.pricePerGallon, 1e-9)
        assertEquals("OK" to "Ardmore, OK", fuel.state to fuel.locationLabel)
    }

    @Test
    fun dutyEventsRoundTripWithTheirEldFlags() {
        val now = System.currentTimeMillis()
        // An event without a position is still saved, but flagged as a data diagnostic.
        val noPosition = QuaveLiaApi.saveDuty(DutyStatus.ON.ordinal, now)!!
        assertTrue(noPosition.saved && noPosition.diagnostic && !noPosition.malfunction)
        // An event timestamped an hour in the past is flagged as a malfunction, and its sequenceId
        // still grows in save order, not event time.
        val late = QuaveLiaApi.saveDuty(DutyStatus.SB.ordinal, now - 3_600_000, 33.0, -97.0)!!
        assertTrue(late.malfunction && !late.diagnostic)
        assertTrue(late.sequenceId > noPosition.sequenceId)
        val ok = QuaveLiaApi.saveDuty(DutyStatus.DRIVE.ordinal, now + 1, 33.0, -97.0)!!
        assertFalse(ok.malfunction || ok.diagnostic)
        val log = QuaveLiaApi.listDuty()!!
        // Events come back as (status ordinal, time) pairs; 3, 1 and 2 are the ordinals of ON, SB
        // and DRIVE as passed above.
        assertTrue(log.events.containsAll(listOf(3 to now, 1 to now - 3_600_000, 2 to now + 1)))
        // The log-level flags stay clear because the latest event (DRIVE at now + 1) has a
        // position and a current time.
        assertFalse(log.malfunction || log.diagnostic)
    }
}
