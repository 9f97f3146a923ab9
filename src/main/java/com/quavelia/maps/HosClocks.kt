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
    val violations: List<String>
)
