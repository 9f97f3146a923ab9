/*
 * Renders a fill-up entry card: two decimal text fields write into caller-owned gallons and price
 * states, a Save button passes the parsed numbers to vm.saveFuel and clears both fields, and a
 * per-gallon cost line appears once both values parse. While UiState reports a save in progress,
 * the button is disabled and FuelSaveLabel changes its text.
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * The gallons and price holders come from the caller, so the caller decides how long typed text
 * lasts; this class only reads and overwrites them.
 */
internal class FuelScreenCardContent(
    private val panelInk: Color,
    private val state: UiState,
    private val vm: NavViewModel,
    private val gallons: MutableState<String>,
    private val price: MutableState<String>,
) {
    /**
     * It is an extension on ColumnScope, so it can only be called inside a column's content.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Add fill-up", color = panelInk, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only digits and decimal points are accepted
                OutlinedTextField(
                    value = gallons.value,
                    onValueChange = { gallons.value = it.filter { c -> c.isDigit() || c == '.' } },
                    modifier = Modifier.weight(1f),
                    label = { Text("Gallons") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                // The filter keeps repeated dots, so input like 1.2.3 passes it but parses to
                // null, which the code below treats as 0.0 for saving or skips for the per-gallon
                // line.
                OutlinedTextField(
                    value = price.value,
                    onValueChange = { price.value = it.filter { c -> c.isDigit() || c == '.' } },
                    modifier = Modifier.weight(1f),
                    label = { Text("$ Total") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
            }
            Spacer(Modifier.height(12.dp))
            // Only gallons gate the button; a blank price still allows saving with a price of 0.0.
            // Blank gallons parse to null, become 0.0, and leave the button disabled.
            val canSave = !state.fuelSaving && (gallons.value.toDoubleOrNull() ?: 0.0) > 0.0
            // Keyed on vm, the lambda is built once per view model and reads the holders' current
            // values when clicked.
            val saveFuel = remember(vm) {
                {
                    val g = gallons.value.toDoubleOrNull() ?: 0.0
                    val p = price.value.toDoubleOrNull() ?: 0.0
                    // Parsing is checked again at click time, so non-positive gallons never reach
                    // saveFuel.
                    if (g > 0.0) {
                        vm.saveFuel(g, p)
                        // Clearing both fields also disables the button until new gallons are
                        // typed.
                        gallons.value = ""
                        price.value = ""
                    }
                }
            }
            Button(onClick = saveFuel, modifier = Modifier.fillMaxWidth(), enabled = canSave) {
                FuelSaveLabel(state)
            }
            val g = gallons.value.toDoubleOrNull()
            val p = price.value.toDoubleOrNull()
            // The g > 0 check prevents division by zero; for example, a total of 45.00 for 12.5
            // gallons shows 3.600 $/gal.
            if (g != null && p != null && g > 0) {
                Spacer(Modifier.height(6.dp))
                Text("%.3f \$/gal".format(p / g), color = panelInk, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** The Save button's text; another while the fill-up is being saved. */
@Composable
internal fun FuelSaveLabel(state: UiState) {
    Text(if (state.fuelSaving) "Saving…" else "Save fill-up")
}
