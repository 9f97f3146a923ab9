/*
 * Four duty statuses, each carrying a full display label and a short abbreviation.
 */
package com.quavelia.maps

// ─── Data model ───────────────────────────────────────────────────────────────

enum class DutyStatus(val label: String, val short: String) {
    OFF("Off Duty", "OFF"),
    SB("Sleeper", "SB"),
    DRIVE("Driving", "D"),
    ON("On Duty", "ON")
}
