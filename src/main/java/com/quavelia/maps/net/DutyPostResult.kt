package com.quavelia.maps.net

/** Result of posting a duty event, including the ELD flag
 *  state (malfunction / diagnostic condition or clear). */
data class DutyPostResult(val saved: Boolean, val sequenceId: Int, val malfunction: Boolean, val diagnostic: Boolean)
