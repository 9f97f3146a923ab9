/*
 * Unit tests for the local stores HosStore, IftaStore and RecentStore, each initialised with the
 * Robolectric application context before every test. They check what each store keeps and in what
 * order: only duty status changes, a nine-day window, seeding only into an empty log, per-state
 * mile totals largest first, and a capped list of recent destinations, newest first.
 */
package com.quavelia.maps

import androidx.test.core.app.ApplicationProvider
import com.quavelia.maps.net.Place
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val day = 24 * 3_600_000L

    @Before
    fun init() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        HosStore.init(ctx); IftaStore.init(ctx); RecentStore.init(ctx)
    }

    @Test
    fun hosLogAddsOnlyStatusChangesAndKeepsNineDays() {
        HosStore.setStatus(DutyStatus.ON, 0L)
        // Repeating the current status adds no segment.
        HosStore.setStatus(DutyStatus.ON, 1_000L)
        HosStore.setStatus(DutyStatus.DRIVE, day)
        assertEquals(listOf(DutySegment(DutyStatus.ON, 0L), DutySegment(DutyStatus.DRIVE, day)), HosStore.segments())
        assertEquals(DutyStatus.DRIVE, HosStore.current())
        // OFF at day 10 drops ON from day 0 but keeps DRIVE from day 1, exactly nine days earlier.
        HosStore.setStatus(DutyStatus.OFF, 10 * day)
        assertEquals(listOf(DutyStatus.DRIVE, DutyStatus.OFF), HosStore.segments().map { it.status })
    }

    @Test
    fun hosSeedOnlyFillsAnEmptyLog() {
        // Ordinal 9 maps to no status and is dropped; 1 and 2 become SB and DRIVE.
        HosStore.seed(listOf(1 to 100L, 9 to 150L, 2 to 200L))
        assertEquals(listOf(DutySegment(DutyStatus.SB, 100L), DutySegment(DutyStatus.DRIVE, 200L)), HosStore.segments())
        // The log is no longer empty, so this seed is ignored.
        HosStore.seed(listOf(3 to 300L))
        assertEquals(DutyStatus.DRIVE, HosStore.current())
    }

    @Test
    fun iftaTotalsPerStateLargestFirst() {
        IftaStore.addMiles("OK", 25.0)
        IftaStore.addMiles("TX", 10.0)
        IftaStore.addMiles("TX", 20.0)
        // An empty state and zero miles are both ignored; TX's two entries add up to 30.0 and sort
        // ahead of OK.
        IftaStore.addMiles("", 5.0)
        IftaStore.addMiles("KS", 0.0)
        assertEquals(listOf("TX" to 30.0, "OK" to 25.0), IftaStore.totals())
        assertEquals(55.0, IftaStore.total(), 1e-9)
        IftaStore.reset()
        assertEquals(emptyList<Pair<String, Double>>(), IftaStore.totals())
    }

    @Test
    fun recentDestinationsNewestFirstUniqueAndCapped() {
        (1..7).forEach { RecentStore.add(Place(30.0 + it, -97.0, "Place $it")) }
        // Re-adding "Place 3" moves it to the front without a duplicate. "Current location" is not
        // stored, and with six entries kept, "Place 1" has dropped out.
        RecentStore.add(Place(33.0, -97.0, "Place 3"))
        RecentStore.add(Place(1.0, 2.0, "Current location"))
        assertEquals(listOf("Place 3", "Place 7", "Place 6", "Place 5", "Place 4", "Place 2"), RecentStore.list().map { it.label })
        // The moved entry keeps its coordinates as given.
        assertEquals(Place(33.0, -97.0, "Place 3"), RecentStore.list().first())
    }
}
