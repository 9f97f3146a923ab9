/*
 * Renders a settings panel whose controls read and write MutableState holders passed in by the
 * caller, and copy each change into SettingsStore. One switch decides whether the truck section is
 * composed at all. Inside that section, four sliders edit vehicle dimensions and two switches set
 * toll and hazmat options. Each handler updates the state first, so the control redraws, and then
 * the store, widening slider Floats to Double.
 */
package com.quavelia.maps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.quavelia.maps.ui.theme.PanelInk

/**
 * Settings card body: truck-routing toggle and, when it is on, the vehicle
 * dimension sliders and routing switches. Values are in imperial units.
 */
internal class SettingsColumnContent(
    private val panelInk: Color,
    private val truckState: MutableState<Boolean>,
    private val heightState: MutableState<Float>,
    private val widthState: MutableState<Float>,
    private val lengthState: MutableState<Float>,
    private val weightState: MutableState<Float>,
    private val avoidTollsState: MutableState<Boolean>,
    private val hazmatState: MutableState<Boolean>,
) {
    /**
     * Called from a ColumnScope, but it lays out its own padded Column rather than adding directly
     * to the receiver.
     */
    @Composable
    fun ColumnScope.Content() {
        // Delegating to the passed states means reads here trigger recomposition when a holder
        // changes, and assignments write straight through to the caller's holders.
        var truckOn by truckState
        var heightFt by heightState
        var widthFt by widthState
        var lengthFt by lengthState
        // Weight is held in thousands of pounds, not pounds.
        var weightK by weightState
        var avoidTolls by avoidTollsState
        var hazmat by hazmatState
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the label the row's spare width, which pushes the switch to the
                // end.
                Text(
                    "Route as a truck",
                    modifier = Modifier.weight(1f),
                    color = panelInk,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Both the state and the store are set. The state alone would redraw but not
                // persist, and the store alone would leave the switch unchanged.
                Switch(
                    checked = truckOn,
                    onCheckedChange = {
                        truckOn = it
                        SettingsStore.truckMode = it
                    },
                )
            }
            // When the switch is off, the truck controls leave composition, but their states and
            // stored values keep their last settings.
            if (truckOn) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "Used to keep routes legal for your vehicle.",
                    color = panelInk,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(8.dp))
                // The label shows feet and inches, so 13.5 shows as 13' 6". The 27 is passed only
                // to this slider.
                SettingSlider(
                    "Height",
                    feetInches(heightFt),
                    heightFt,
                    8f..15f,
                    27,
                ) {
                    heightFt = it
                    // The store takes Double, so the Float is widened.
                    SettingsStore.heightFt = it.toDouble()
                }
                // The width label uses String.format with the default locale, so 8.5 may show as
                // 8,5 in some locales.
                SettingSlider(
                    "Width",
                    "%.1f ft".format(widthFt),
                    widthFt,
                    7f..10f,
                ) {
                    widthFt = it
                    SettingsStore.widthFt = it.toDouble()
                }
                // The length label truncates, so 45.9 shows as 45 ft.
                SettingSlider(
                    "Length",
                    "${lengthFt.toInt()} ft",
                    lengthFt,
                    20f..80f,
                ) {
                    lengthFt = it
                    SettingsStore.lengthFt = it.toDouble()
                }
                // The slider runs from 10 to 105 thousand pounds. The label multiplies back, so
                // 80.5 shows as 80500 lb, while the store receives 80.5.
                SettingSlider(
                    "Weight",
                    "${(weightK * 1000).toInt()} lb",
                    weightK,
                    10f..105f,
                ) {
                    weightK = it
                    SettingsStore.weightKlbs = it.toDouble()
                }
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Avoid tolls",
                        modifier = Modifier.weight(1f),
                        color = PanelInk,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // This follows the same state-then-store order as the truck switch.
                    Switch(
                        checked = avoidTolls,
                        onCheckedChange = {
                            avoidTolls = it
                            SettingsStore.avoidTolls = it
                        },
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Hazmat load",
                        modifier = Modifier.weight(1f),
                        color = PanelInk,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Switch(
                        checked = hazmat,
                        onCheckedChange = {
                            hazmat = it
                            SettingsStore.hazmat = it
                        },
                    )
                }
            }
        }
    }
}

/** Feet as feet and inches, e.g. 13.5 becomes 13' 6". */
internal fun feetInches(ft: Float): String {
    // Rounding to whole inches before splitting keeps the inches between 0 and 11. For example,
    // 13.99 ft is 167.88 in, which rounds to 168 and gives 14' 0" instead of 13' 12".
    val inches = Math.round(ft * 12)
    // Integer division gives the feet and the remainder gives the inches, so 8 ft becomes 96 in
    // and is shown as 8' 0".
    return "${inches / 12}' ${inches % 12}\""
}
