/*
 * Draws the screens at the start of the app: a disclaimer to accept, a sign-in form, the home map
 * with its buttons, and a settings page, plus the full-screen overlay frame the settings page is
 * drawn in. Each screen reads the UiState it is given and passes every tap to a NavViewModel
 * method, so none of them changes app state directly. Only the login form and the settings cards
 * keep values of their own, remembered in the composition. HomeScreen stacks the map, a top HOS
 * card and a bottom column of buttons in one Box, so later children draw over earlier ones.
 */
package com.quavelia.maps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.quavelia.maps.ui.theme.Danger
import com.quavelia.maps.ui.theme.Ink
import com.quavelia.maps.ui.theme.Panel
import com.quavelia.maps.ui.theme.PanelInk

/** A full-screen overlay page: a title row with Close, then [content] scrolling below it. */
@Composable
internal fun OverlayPage(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The Surface fills the screen with the theme background, so whatever lies under the overlay
    // in the same Box is painted over rather than showing through.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Padding comes before verticalScroll, so the 20 dp border stays fixed while the title row
        // and the content scroll together inside it; on a long page, Close scrolls out of view
        // with the rest.
        Column(modifier = Modifier.fillMaxSize().padding(20.dp).verticalScroll(rememberScrollState())) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Weight 1 gives the title all the width Close leaves over, which keeps the button
                // at the right edge.
                Text(title, style = MaterialTheme.typography.headlineSmall, color = Ink, modifier = Modifier.weight(1f))
                TextButton(onClick = onClose) { Text("Close", color = Ink) }
            }
            Spacer(Modifier.height(8.dp))
            // content runs in this Column's scope, so callers can use ColumnScope modifiers, and
            // their items stack under the title and the 8 dp gap.
            content()
        }
    }
}

@Composable
fun DisclaimerScreen(vm: NavViewModel) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center) {
        Text("Before you drive", style = MaterialTheme.typography.headlineSmall, color = Ink)
        Spacer(Modifier.height(12.dp))
        Text(
            "Routes, limits and hours-of-service clocks are a planning aid. Obey road signs, posted limits and the law, " +
                "and don't handle the phone while the truck is moving.",
            color = Ink, style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(20.dp))
        // This button is the screen's only control, and the method reference hands over
        // acceptDisclaimer itself, so the view model decides which phase comes next.
        Button(onClick = vm::acceptDisclaimer, modifier = Modifier.fillMaxWidth()) { Text("I understand") }
    }
}

@Composable
fun LoginScreen(state: UiState, vm: NavViewModel) {
    // The typed username and password live only in this composition: remember keeps them across
    // recompositions, they are lost if LoginScreen leaves the composition, and they reach the view
    // model only when Sign in is tapped.
    val user = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Text("Sign in", style = MaterialTheme.typography.titleLarge, color = PanelInk)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(user.value, { user.value = it }, Modifier.fillMaxWidth(), label = { Text("Username") }, singleLine = true)
                OutlinedTextField(
                    password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { Text("Password") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation(),
                )
                // The error line appears only while state.error is non-null, and it shows the view
                // model's text unchanged.
                state.error?.let { Text(it, color = Danger, style = MaterialTheme.typography.bodySmall) }
                Spacer(Modifier.height(12.dp))
                // The button is enabled only when no request is running and both fields are filled
                // in. The username needs at least one non-blank character, while any password of
                // length one or more passes, spaces included: a username of two spaces disables
                // the button, but a password of one space does not.
                Button(
                    onClick = { vm.login(user.value, password.value) },
                    enabled = !state.busy && user.value.isNotBlank() && password.value.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (state.busy) "Signing in…" else "Sign in") }
            }
        }
    }
}

@Composable
fun HomeScreen(state: UiState, vm: NavViewModel) {
    // The Box draws its children in order, so the map sits at the back and the HOS card and the
    // buttons are layered over it.
    Box(Modifier.fillMaxSize()) {
        MapView(state, Modifier.fillMaxSize())
        // The HOS card spans the top in a full-width column, and tapping it goes to vm.openHos.
        Column(Modifier.fillMaxWidth().padding(12.dp)) { HosCard(onOpen = vm::openHos) }
        // This column is aligned to the bottom centre, with 8 dp between the New trip button and
        // the two rows of buttons.
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = vm::newTrip, modifier = Modifier.fillMaxWidth()) { Text("New trip") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                HomeButton("Trips", vm::openTrips)
                HomeButton("Fuel", vm::openFuel)
                HomeButton("IFTA", vm::openIfta)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                HomeButton("Services", vm::openServices)
                HomeButton("Settings", vm::openSettings)
            }
        }
    }
}

/**
 * HomeButton is declared on RowScope so it can use weight 1, which makes the buttons in one row
 * split its width equally: three in the first row and two in the second. The Panel colours set
 * them apart from the default-coloured New trip button.
 */
@Composable
private fun RowScope.HomeButton(label: String, onClick: () -> Unit) {
    Button(
        onClick = onClick, modifier = Modifier.weight(1f),
        colors = ButtonDefaults.buttonColors(containerColor = Panel, contentColor = PanelInk),
    ) { Text(label) }
}

/** Settings: the navigation view and truck cards over the stored values, and sign-out. */
@Composable
fun SettingsOverlay(vm: NavViewModel) {
    // The view card's starting values are read from SettingsStore once, when the overlay first
    // composes, and remember then keeps the same holder, so later recompositions do not read the
    // store again. Zoom, tilt and max speed are converted to Float for the sliders.
    val view = remember {
        SettingsCardContent(
            PanelInk,
            mutableStateOf(SettingsStore.navZoom.toFloat()), mutableStateOf(SettingsStore.navTilt.toFloat()),
            mutableStateOf(SettingsStore.maxSpeedMph.toFloat()), mutableStateOf(SettingsStore.voiceEnabled),
            mutableStateOf(SettingsStore.autoNightMap),
        )
    }
    // The truck card is set up the same way: the mode, dimensions, weight and the toll and hazmat
    // flags are copied once from SettingsStore into state holders.
    val truck = remember {
        SettingsColumnContent(
            PanelInk, mutableStateOf(SettingsStore.truckMode),
            mutableStateOf(SettingsStore.heightFt.toFloat()), mutableStateOf(SettingsStore.widthFt.toFloat()),
            mutableStateOf(SettingsStore.lengthFt.toFloat()), mutableStateOf(SettingsStore.weightKlbs.toFloat()),
            mutableStateOf(SettingsStore.avoidTolls), mutableStateOf(SettingsStore.hazmat),
        )
    }
    OverlayPage("Settings", vm::closeSettings) {
        // Each holder draws its own card inside the Card's column scope, the view card through
        // invoke and the truck card through Content.
        Card(Modifier.fillMaxWidth()) { with(view) { invoke() } }
        Spacer(Modifier.height(12.dp))
        Card(Modifier.fillMaxWidth()) { with(truck) { Content() } }
        Spacer(Modifier.height(12.dp))
        // Sign out uses the Danger colour and calls logout at once, with no confirmation step.
        Button(
            onClick = vm::logout, modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Danger),
        ) { Text("Sign out") }
    }
}
