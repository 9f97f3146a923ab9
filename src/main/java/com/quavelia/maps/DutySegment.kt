package com.quavelia.maps

/**
 * One entry of the logbook: a duty status that takes effect at [startMillis]
 * and lasts until the next segment starts.
 */
data class DutySegment(val status: DutyStatus, val startMillis: Long)
