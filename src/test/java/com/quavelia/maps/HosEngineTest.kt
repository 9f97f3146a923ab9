/*
 * Unit tests for HosEngine.compute, which turns duty segments and a current time into remaining
 * hours-of-service clocks in minutes, violation messages and a split-break flag. The clocks helper
 * states a log as status changes in hours from the fixed instant t0, so each segment lasts until
 * the next one starts and the last lasts until now. The expected numbers follow the 11-hour
 * driving, 14-hour window, 8-hour break, 70-hour cycle and 34-hour restart limits named in the
 * violation strings.
 */
package com.quavelia.maps

import com.quavelia.maps.DutyStatus.DRIVE
import com.quavelia.maps.DutyStatus.OFF
import com.quavelia.maps.DutyStatus.ON
import com.quavelia.maps.DutyStatus.SB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HosEngineTest {
    private val h = 3_600_000L
    private val t0 = 1_700_000_000_000L

    /** Segments given as (status, start hour), relative to t0; the clocks are read at [nowHour]. */
    private fun clocks(nowHour: Double, vararg segs: Pair<DutyStatus, Double>) =
        HosEngine.compute(segs.map { DutySegment(it.first, t0 + (it.second * h).toLong()) }, t0 + (nowHour * h).toLong())

    @Test
    fun emptyLogHasFullClocks() {
        val c = HosEngine.compute(emptyList(), t0)
        // An empty log gives full clocks: 660 = 11 h driving, 840 = 14 h window, 480 = 8 h to a
        // break, 4200 = 70 h cycle.
        assertEquals(listOf(660, 840, 480, 4200, 480), listOf(c.driveLeftMin, c.windowLeftMin, c.breakLeftMin, c.cycleLeftMin, c.breakInMin))
        assertTrue(c.violations.isEmpty())
    }

    @Test
    fun elevenHourDrivingLimit() {
        // Driving 0–5 h and 5.5–11.5 h adds up to 11 h, so nothing is left; the window opened at 0
        // leaves 14 h − 11.5 h = 150 min.
        val c = clocks(11.5, OFF to -12.0, DRIVE to 0.0, OFF to 5.0, DRIVE to 5.5)
        assertEquals(0, c.driveLeftMin)
        assertEquals(150, c.windowLeftMin)
        assertEquals(listOf("11-hour driving limit reached"), c.violations)
        assertNull(c.breakInMin)
    }

    @Test
    fun fourteenHourWindowCountsOnDutyTime() {
        // On duty 0–13 h still uses the window, which ends at 14 h; only 2 h of driving leaves 660
        // − 120 = 540.
        val c = clocks(15.0, OFF to -12.0, ON to 0.0, DRIVE to 13.0)
        assertEquals(0, c.windowLeftMin)
        assertEquals(540, c.driveLeftMin)
        assertEquals(listOf("14-hour window exceeded"), c.violations)
        assertNull(c.breakInMin)
    }

    @Test
    fun tenHourRestStartsANewWindow() {
        // Off duty 12–22 h is a 10-hour rest, so the window restarts at 22 h: at 23 h, 840 − 60 =
        // 780 and 660 − 60 = 600. Starting at 21 h the rest is only 9 h and the window from 0 h
        // has run out.
        val reset = clocks(23.0, ON to 0.0, OFF to 12.0, DRIVE to 22.0)
        assertEquals(780, reset.windowLeftMin)
        assertEquals(600, reset.driveLeftMin)
        val short = clocks(23.0, ON to 0.0, OFF to 12.0, DRIVE to 21.0)
        assertEquals(0, short.windowLeftMin)
        // Off duty then sleeper berth in a row is one rest.
        assertEquals(780, clocks(23.0, ON to 0.0, OFF to 12.0, SB to 16.0, DRIVE to 22.0).windowLeftMin)
    }

    @Test
    fun eightHourDrivingNeedsAThirtyMinuteBreak() {
        // Eight straight hours of driving leaves no time before the break.
        val due = clocks(8.0, OFF to -10.0, DRIVE to 0.0)
        assertEquals(0, due.breakLeftMin)
        assertEquals(0, due.breakInMin)
        assertTrue("30-minute break required" in due.violations)
        // A 30-minute stop (4–4.5 h) resets the break clock: 1 h of driving since then gives 480 −
        // 60 = 420. A 15-minute stop does not, so all 5.25 h count: 480 − 315 = 165. Fifteen
        // minutes off plus fifteen in the sleeper combine to 30 and also give 420.
        val afterBreak = clocks(5.5, OFF to -10.0, DRIVE to 0.0, OFF to 4.0, DRIVE to 4.5)
        assertEquals(420, afterBreak.breakInMin)
        val tooShort = clocks(5.5, OFF to -10.0, DRIVE to 0.0, OFF to 4.0, DRIVE to 4.25)
        assertEquals(165, tooShort.breakInMin)
        assertEquals(420, clocks(5.5, OFF to -10.0, DRIVE to 0.0, OFF to 4.0, SB to 4.25, DRIVE to 4.5).breakInMin)
    }

    /**
     * Seven days of 10 h on duty and 14 h off, for 70 h on duty by hour 168.
     */
    private fun sevenTenHourDays() = (0..6).flatMap { d -> listOf(ON to d * 24.0, OFF to d * 24.0 + 10) }

    @Test
    fun seventyHourCycleAndThirtyFourHourRestart() {
        // The 14-hour daily rests are shorter than 34 h, so the whole 70 h counts and the cycle is
        // used up.
        val full = clocks(169.0, *(sevenTenHourDays() + (DRIVE to 168.0)).toTypedArray())
        assertEquals(0, full.cycleLeftMin)
        assertTrue("70-hour cycle limit reached" in full.violations)
        // The last off period runs 154–192 h, 38 h, which restarts the cycle; 1 h of driving
        // leaves 4200 − 60.
        val restarted = clocks(193.0, *(sevenTenHourDays() + (DRIVE to 192.0)).toTypedArray())
        assertEquals(70 * 60 - 60, restarted.cycleLeftMin)
        assertTrue(restarted.violations.isEmpty())
        // Off duty 154–170 h followed by sleeper berth 170–192 h counts as the same 38-hour rest.
        val offThenSleeper = clocks(193.0, *(sevenTenHourDays() + (SB to 170.0) + (DRIVE to 192.0)).toTypedArray())
        assertEquals(70 * 60 - 60, offThenSleeper.cycleLeftMin)
    }

    @Test
    fun sevenHourSleeperBerthMakesTheSplitEligible() {
        // Sleeper berth 3–10 h lasts 7 h and qualifies; 3–9 h is only 6 h, and 7 h off duty does
        // not qualify because it is not sleeper berth.
        assertTrue(clocks(11.0, OFF to -10.0, DRIVE to 0.0, SB to 3.0, DRIVE to 10.0).canSplitBreak)
        assertFalse(clocks(11.0, OFF to -10.0, DRIVE to 0.0, SB to 3.0, DRIVE to 9.0).canSplitBreak)
        assertFalse(clocks(11.0, OFF to -10.0, DRIVE to 0.0, OFF to 3.0, DRIVE to 10.0).canSplitBreak)
    }
}
