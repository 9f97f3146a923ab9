/*
 * Draws three overlay pages opened from the home screen: IFTA miles per state, the fuel log, and
 * nearby truck services. Each page is wrapped in OverlayPage and closes through its own
 * NavViewModel method. The IFTA page reads IftaStore directly and keeps a remembered copy of the
 * per-state totals. The fuel and services pages only draw lists and loading flags from UiState and
 * pass taps to the view model, and LabelRow is the two-column line they all share.
 */
package com.quavelia.maps

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quavelia.maps.ui.theme.Danger
import com.quavelia.maps.ui.theme.Ink
import com.quavelia.maps.ui.theme.Panel
import com.quavelia.maps.ui.theme.PanelInk

/**
 * The label takes the spare width on the left and the value sits at the right; bold applies to
 * both texts or to neither.
 */
@Composable
private fun LabelRow(label: String, value: String, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, color = PanelInk, modifier = Modifier.weight(1f), fontWeight = if (bold) FontWeight.Bold else null)
        Text(value, color = PanelInk, fontWeight = if (bold) FontWeight.Bold else null)
    }
}

/** IFTA miles by state, their total, and a reset. */
@Composable
fun IftaOverlay(vm: NavViewModel) {
    // The totals are copied once, on first composition, and do not follow later IftaStore changes,
    // which is why the reset button assigns them again.
    var totals by remember { mutableStateOf(IftaStore.totals()) }
    OverlayPage("IFTA miles", vm::closeIfta) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                // An empty map shows the placeholder line, and the Total row below still appears.
                if (totals.isEmpty()) Text("No miles logged yet.", color = PanelInk)
                totals.forEach { (state, miles) -> LabelRow(state, "%.1f mi".format(miles)) }
                // The total is read from IftaStore on every recomposition, not added up from the
                // remembered per-state rows above.
                LabelRow("Total", "%.1f mi".format(IftaStore.total()), bold = true)
            }
        }
        Spacer(Modifier.height(12.dp))
        // reset runs before totals is reassigned, so the new copy is read after the reset;
        // assigning totals also recomposes the page.
        Button(
            onClick = { IftaStore.reset(); totals = IftaStore.totals() }, modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Danger),
        ) { Text("Reset IFTA miles") }
    }
}

/** The fuel log with its add card. */
@Composable
fun FuelOverlay(state: UiState, vm: NavViewModel) {
    // The card holder below is built anew on every recomposition, so the typed gallons and price
    // are remembered here as raw text and handed to it as state.
    val gallons = remember { mutableStateOf("") }
    val price = remember { mutableStateOf("") }
    OverlayPage("Fuel log", vm::closeFuel) {
        Card(Modifier.fillMaxWidth()) { with(FuelScreenCardContent(PanelInk, state, vm, gallons, price)) { invoke() } }
        Spacer(Modifier.height(12.dp))
        // The loading line and the existing entries can show together, because the list is not
        // hidden while loading.
        if (state.fuelLoading) Text("Loading…", color = Ink)
        state.fuel.forEach { f ->
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Column(Modifier.padding(12.dp)) {
                    // The left side keeps the first ten characters of created. The right side
                    // gives gallons with one decimal and the total with two, so 52.34 gallons for
                    // 198.5 reads "52.3 gal · $198.50".
                    LabelRow(f.created.take(10), "%.1f gal · \$%.2f".format(f.gallons, f.priceTotal), bold = true)
                    // The price per gallon is shown with three decimals, so 3.8 reads "3.800
                    // $/gal", with the fill's state at the right.
                    LabelRow("%.3f \$/gal".format(f.pricePerGallon), f.state)
                    if (f.locationLabel.isNotBlank()) Text(f.locationLabel, color = PanelInk)
                }
            }
        }
    }
}

/**
 * Each pair is the kind string passed to loadServices and its button label; All sends an empty
 * kind.
 */
private val SERVICE_KINDS = listOf("" to "All", "truck_stop" to "Truck stops", "rest_area" to "Rest areas", "truck_parking" to "Parking")

/** Truck services near the position, by kind; tapping one routes there. */
@Composable
fun ServicesOverlay(state: UiState, vm: NavViewModel) {
    OverlayPage("Nearby services", vm::closeServices) {
        // Each kind button takes an equal width. The one matching state.servicesKind uses the
        // default colours and the rest use Panel colours, which marks the current filter.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            SERVICE_KINDS.forEach { (kind, label) ->
                Button(
                    onClick = { vm.loadServices(kind) }, modifier = Modifier.weight(1f), contentPadding = PaddingValues(2.dp),
                    colors = if (state.servicesKind == kind) ButtonDefaults.buttonColors()
                    else ButtonDefaults.buttonColors(containerColor = Panel, contentColor = PanelInk),
                ) { Text(label, style = MaterialTheme.typography.labelSmall) }
            }
        }
        Spacer(Modifier.height(8.dp))
        // The empty-list text shows only when no search is running, so a search in progress never
        // reports that nothing was found.
        if (state.servicesLoading) Text("Searching…", color = Ink)
        else if (state.services.isEmpty()) Text("Nothing found nearby.", color = Ink)
        state.services.forEach { poi ->
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { vm.navigateToPoi(poi) }) {
                Column(Modifier.padding(12.dp)) {
                    LabelRow(poi.name, "%.1f mi".format(poi.distanceMi), bold = true)
                    if (poi.brand.isNotBlank()) Text(poi.brand, color = PanelInk)
                }
            }
        }
    }
}
