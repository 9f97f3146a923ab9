/*
 * Renders a navigation settings panel with three sliders and two switches, each bound to a
 * caller-supplied MutableState. Every change handler writes the new value to its MutableState,
 * which triggers recomposition, and then copies it into the matching SettingsStore property, so
 * the screen and the store stay in step.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.quavelia.maps.ui.theme.PanelInk

/**
 * The MutableState holders are owned by the caller and shared with it, so edits made here are
 * visible wherever the same state objects are read.
 */
class SettingsCardContent(
    private val panelInk: Color,
    private val zoom: MutableState<Float>,
    private val tilt: MutableState<Float>,
    private val maxSpeed: MutableState<Float>,
    private val voice: MutableState<Boolean>,
    private val nightMap: MutableState<Boolean>
) {

    /**
     * As a member extension on ColumnScope, this can only be called where both an instance and a
     * ColumnScope receiver are in scope, for example via with(content) { invoke() } inside a
     * Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("Navigation view", color = panelInk, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // Zoom is shown with one decimal place in the default locale, so 14.25 reads "14.3",
            // or "14,3" under a comma-decimal locale.
            SettingSlider(
                "Follow zoom",
                String.format("%.1f", zoom.value),
                zoom.value,
                13f..18f,
            ) {
                zoom.value = it
                SettingsStore.navZoom = it.toDouble()
            }
            // Tilt text truncates toward zero, so 32.9 displays as "32°".
            SettingSlider(
                "Camera tilt",
                "${tilt.value.toInt()}°",
                tilt.value,
                0f..65f,
            ) {
                tilt.value = it
                SettingsStore.navTilt = it.toDouble()
            }
            SettingSlider(
                "Speed alert over",
                "${maxSpeed.value.toInt()} mph",
                maxSpeed.value,
                30f..85f,
                54,
            ) {
                // The state keeps the slider's fractional value while the store gets it truncated,
                // so 64.7 is stored as 64 mph.
                maxSpeed.value = it
                SettingsStore.maxSpeedMph = it.toInt()
            }

            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Voice guidance",
                    Modifier.weight(1f),
                    color = PanelInk,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Like the sliders, each toggle updates local state first and then SettingsStore.
                Switch(checked = voice.value, onCheckedChange = {
                    voice.value = it; SettingsStore.voiceEnabled = it
                })
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Auto night map",
                    Modifier.weight(1f),
                    color = PanelInk,
                    style = MaterialTheme.typography.bodyMedium
                )
                Switch(checked = nightMap.value, onCheckedChange = {
                    nightMap.value = it; SettingsStore.autoNightMap = it
                })
            }
        }
    }
}
