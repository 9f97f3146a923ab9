package com.quavelia.maps

/**
 * All *LeftMin values are remaining minutes, floored at zero.
 */
data class HosClocks(
    val status: DutyStatus,
    val driveLeftMin: Int,
    val windowLeftMin: Int,
    val breakLeftMin: Int,
    val cycleLeftMin: Int,
    val driving: Boolean,
    val violations: List<String>,
    // Driving minutes until the 30-minute break is due: 0 when due now, null with no open drive window.
    val breakInMin: Int?,
    // A sleeper-berth period of 7+ hours was taken in this shift, so a 7/3 split can finish the reset.
    val canSplitBreak: Boolean,
)
