/*
 * A stateless slider row: the caller owns the value, formats valueText itself and must write the
 * new value back in onChange, because the Slider only reports moves. steps follows the Material3
 * Slider rule, counting the stops between the two ends of the range, and 0 means a continuous
 * slider.
 */
package com.quavelia.maps

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.quavelia.maps.ui.theme.PanelInk

/** A labelled slider row: the label and the formatted value above a Material3 Slider. */
@Composable
fun SettingSlider(
    label: String,
    valueText: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    steps: Int = 0,
    onChange: (Float) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth()) {
            Text(label, Modifier.weight(1f), color = PanelInk, style = MaterialTheme.typography.bodyMedium)
            Text(valueText, color = PanelInk, style = MaterialTheme.typography.bodyMedium)
        }
        Slider(value = value, onValueChange = onChange, valueRange = range, steps = steps)
    }
}
