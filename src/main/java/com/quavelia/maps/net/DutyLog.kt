package com.quavelia.maps.net

/** Duty log events with the ELD malfunction and diagnostic flags. */
data class DutyLog(val events: List<Pair<Int, Long>>, val malfunction: Boolean, val diagnostic: Boolean)
