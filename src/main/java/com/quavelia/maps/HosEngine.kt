/*
 * Turns a duty log and the current time into hours-of-service clocks, keeping no state between
 * calls. compute gives each segment an end time and merges back-to-back off-duty and sleeper
 * segments into single rests. It then finds the shift window start, the cycle start and the last
 * qualifying break, in that order, because each later step clips against the earlier ones. Driving
 * and on-duty minutes after those points are subtracted from the limits to give remaining time,
 * violations and the split-break flag.
 */
package com.quavelia.maps

object HosEngine {
    private const val H = 60
    private const val DRIVE_LIMIT = 11 * H
    private const val WINDOW_LIMIT = 14 * H
    private const val BREAK_DRIVE_LIMIT = 8 * H
    private const val CYCLE_LIMIT = 70 * H
    private const val RESTART_MIN = 34 * H
    private const val OFF_RESET_MIN = 10 * H
    private const val CYCLE_WINDOW_MIN = 8 * 24 * H
    private const val SPLIT_SB_MIN = 7 * H

    /**
     * Truncates toward zero, so 119,999 ms counts as 1 minute, and a negative span gives a
     * negative count.
     */
    private fun minutesBetween(a: Long, b: Long) = ((b - a) / 60_000L).toInt()

    fun compute(segments: List<DutySegment>, now: Long): HosClocks {
        // A segment with its end time: the next segment's start, or now for the last one
        data class Seg(val status: DutyStatus, val start: Long, val end: Long)

        fun isRest(st: DutyStatus) = st == DutyStatus.OFF || st == DutyStatus.SB
        fun isOnDuty(st: DutyStatus) = st == DutyStatus.DRIVE || st == DutyStatus.ON

        val status = segments.lastOrNull()?.status ?: DutyStatus.OFF
        // With an empty log every clock is full and the status defaults to off duty.
        if (segments.isEmpty()) {
            return HosClocks(status, DRIVE_LIMIT, WINDOW_LIMIT, BREAK_DRIVE_LIMIT, CYCLE_LIMIT, false, emptyList(), BREAK_DRIVE_LIMIT, false)
        }
        val segs = segments.mapIndexed { i, s ->
            Seg(s.status, s.startMillis, if (i + 1 < segments.size) segments[i + 1].startMillis else now)
        }
        // Where each segment's rest began: rest segments in a row (off duty, sleeper) are one rest.
        val restFrom = LongArray(segs.size)
        // Example: OFF at 0h, SB at 6h and DRIVE at 11h give the SB segment a rest start of 0h, so
        // its rest spans 11h and resets the window.
        segs.forEachIndexed { i, s -> restFrom[i] = if (i > 0 && isRest(segs[i - 1].status)) restFrom[i - 1] else s.start }

        // 1) Window start: the shift restarts when a rest of 10+ hours ends
        var windowStart = segs.first().start
        for ((i, s) in segs.withIndex()) {
            // The last qualifying rest wins, and a rest still in progress counts up to now.
            if (isRest(s.status) && minutesBetween(restFrom[i], s.end) >= OFF_RESET_MIN) {
                windowStart = s.end
            }
        }

        // 2) Cycle start: most recent 34h restart or rolling 8-day window
        var cycleStart = maxOf(segs.first().start, now - CYCLE_WINDOW_MIN * 60_000L)
        for ((i, s) in segs.withIndex()) {
            if (isRest(s.status) && minutesBetween(restFrom[i], s.end) >= RESTART_MIN) {
                cycleStart = maxOf(cycleStart, s.end)
            }
        }

        // 3) Last break reset for the 8-hour rule: a rest period >= 30 min
        var lastBreakEnd = windowStart
        for ((i, s) in segs.withIndex()) {
            if (!isRest(s.status) || s.end < windowStart) continue
            // Rest before the window start is clipped off, so only rest inside the shift can count
            // as the 30-minute break.
            val len = minutesBetween(maxOf(restFrom[i], windowStart), s.end)
            if (len >= 30) lastBreakEnd = s.end
        }

        // 4) Clocks
        var driveSinceWindow = 0
        var driveSinceBreak = 0
        var onDutyCycle = 0
        for (s in segs) {
            val dur = minutesBetween(s.start, s.end)
            if (s.status == DutyStatus.DRIVE) {
                if (s.end > windowStart) driveSinceWindow += minutesBetween(maxOf(s.start, windowStart), s.end)
                if (s.end > lastBreakEnd) driveSinceBreak += minutesBetween(maxOf(s.start, lastBreakEnd), s.end)
            }
            if (isOnDuty(s.status) && s.end > cycleStart) {
                onDutyCycle += minutesBetween(maxOf(s.start, cycleStart), s.end)
            }
        }

        val driveLeft = (DRIVE_LIMIT - driveSinceWindow).coerceAtLeast(0)
        val windowLeft = (WINDOW_LIMIT - minutesBetween(windowStart, now)).coerceAtLeast(0)
        val breakLeft = (BREAK_DRIVE_LIMIT - driveSinceBreak).coerceAtLeast(0)
        val cycleLeft = (CYCLE_LIMIT - onDutyCycle).coerceAtLeast(0)
        val driving = status == DutyStatus.DRIVE

        val violations = buildList {
            // These checks use the unclamped differences and apply only while currently driving.
            if (driving && DRIVE_LIMIT - driveSinceWindow <= 0) add("11-hour driving limit reached")
            if (driving && WINDOW_LIMIT - minutesBetween(windowStart, now) <= 0) add("14-hour window exceeded")
            if (driving && BREAK_DRIVE_LIMIT - driveSinceBreak <= 0) add("30-minute break required")
            if (driving && CYCLE_LIMIT - onDutyCycle <= 0) add("70-hour cycle limit reached")
        }

        // No break countdown is given once the drive clock or the window clock reaches zero.
        val breakIn = if (driveLeft == 0 || windowLeft == 0) null else breakLeft
        val canSplit = segs.any {
            // Only sleeper time after the window start counts toward the 420-minute split period.
            it.status == DutyStatus.SB && it.end > windowStart && minutesBetween(maxOf(it.start, windowStart), it.end) >= SPLIT_SB_MIN
        }

        return HosClocks(status, driveLeft, windowLeft, breakLeft, cycleLeft, driving, violations, breakIn, canSplit)
    }
}
