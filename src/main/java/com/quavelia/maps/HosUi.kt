/*
 * Shows hours-of-service clocks in Jetpack Compose, as a compact tappable card and as a full
 * screen. Both read their figures from hosClocks, which updates a timestamp every second and
 * recomputes HosEngine.compute over HosStore.segments() when that time or a refresh counter
 * changes. The full screen also collects the malfunction, diagnostic and special flows from
 * HosStore and writes back through setStatus and toggleSpecial. After setStatus it bumps the
 * refresh counter so the clocks recompute straight away. Two Int helpers turn minute counts into
 * "Xh Ym" text and a traffic-light colour.
 */
package com.quavelia.maps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quavelia.maps.ui.theme.Danger
import com.quavelia.maps.ui.theme.Ink as ink
import com.quavelia.maps.ui.theme.Panel as panel
import com.quavelia.maps.ui.theme.PanelInk as panelInk
import com.quavelia.maps.ui.theme.Primary
import kotlinx.coroutines.delay

/**
 * Splits whole minutes with integer division and remainder, so 135 gives "2h 15m". Kotlin
 * truncates toward zero, so -75 gives "-1h -15m".
 */
private fun Int.hm() = "${this / 60}h ${this % 60}m"

/**
 * Both thresholds are inclusive. 15 or fewer minutes is Danger, 16 to 60 is amber, and 61 or more
 * is green. Zero and negative values fall into the first branch.
 */
private fun Int.clockColor(): Color = when {
    this <= 15 -> Danger              // red — nearly out
    this <= 60 -> Color(0xFFF59E0B)   // amber — heads up
    else -> Color(0xFF0E9F6E)         // green — plenty left
}

@Composable
private fun hosClocks(refresh: Int): HosClocks {
    // Wall-clock time is held as Compose state, so each write recomposes the caller.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, the loop starts once when this enters composition and is cancelled when it
    // leaves. Each pass waits one second and then stores a fresh time.
    LaunchedEffect(Unit) {
        while (true) { delay(1000); now = System.currentTimeMillis() }
    }
    // HosStore.segments() is not a key, so a store change alone is not picked up until now or
    // refresh changes. Because now changes every second, this still recomputes about once a
    // second.
    return remember(now, refresh) { HosEngine.compute(HosStore.segments(), now) }
}

/** Compact HOS readout card; tapping it calls [onOpen]. */
@Composable
fun HosCard(onOpen: () -> Unit) {
    // A constant refresh of 0 means the card only updates on the one-second tick.
    val clocks = hosClocks(refresh = 0)
    Card(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives this column all the spare width, which pushes the status column to
            // the end edge.
            Column(modifier = Modifier.weight(1f)) {
                Text("HOURS OF SERVICE", style = MaterialTheme.typography.labelMedium, color = panelInk)
                Spacer(Modifier.height(2.dp))
                // The large figure is drive time left, coloured by clockColor, so it turns red at
                // 15 minutes or less.
                Text(
                    clocks.driveLeftMin.hm(),
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                    color = clocks.driveLeftMin.clockColor(),
                )
                Text("driving left", style = MaterialTheme.typography.bodySmall, color = panelInk)
            }
            Column(horizontalAlignment = Alignment.End) {
                DutyChip(clocks.status)
                Spacer(Modifier.height(6.dp))
                Text("Shift ${clocks.windowLeftMin.hm()}", style = MaterialTheme.typography.bodySmall, color = panelInk)
                Text("Cycle ${clocks.cycleLeftMin.hm()}", style = MaterialTheme.typography.bodySmall, color = panelInk)
            }
        }
    }
}

@Composable
private fun DutyChip(status: DutyStatus) {
    // The when covers all four DutyStatus constants with no else. Adding a constant means adding a
    // branch here before the code compiles.
    val color = when (status) {
        DutyStatus.DRIVE -> Primary
        DutyStatus.ON -> Color(0xFFF59E0B)
        DutyStatus.SB -> Color(0xFF7C3AED)
        DutyStatus.OFF -> Color(0xFF6B7280)
    }
    Surface(shape = RoundedCornerShape(8.dp), color = color) {
        Text(
            status.label,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelLarge,
            color = Color.White,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Full HOS screen: live clocks + one-tap duty-status logging. */
@Composable
fun HosScreen(onClose: () -> Unit) {
    // This local counter is only raised by the duty-status buttons. It is passed to hosClocks as a
    // recompute key.
    var refresh by remember { mutableStateOf(0) }
    val clocks = hosClocks(refresh)
    // Each flag is collected as state, so every emission recomposes the screen and can show or
    // hide a banner.
    val malfunction by HosStore.malfunction.collectAsState()
    val diagnostic by HosStore.diagnostic.collectAsState()
    val special by HosStore.special.collectAsState()

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.fillMaxSize().padding(20.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Hours of Service", style = MaterialTheme.typography.headlineSmall, color = ink, modifier = Modifier.weight(1f))
                TextButton(onClick = onClose) { Text("Close", color = ink) }
            }
            Spacer(Modifier.height(4.dp))

            // Malfunction is checked first. The diagnostic banner appears only when there is no
            // malfunction, so at most one of the two is shown.
            if (malfunction) {
                Card(colors = CardDefaults.cardColors(containerColor = Danger), modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "ELD MALFUNCTION — record your duty status on paper until resolved (49 CFR §395.34).",
                        modifier = Modifier.padding(12.dp), color = Color.White, style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.height(12.dp))
            } else if (diagnostic) {
                Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFF59E0B)), modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "ELD DATA DIAGNOSTIC EVENT — edit your logs and note the issue on paper until corrected (49 CFR §395.34).",
                        modifier = Modifier.padding(12.dp), color = Color.White, style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.height(12.dp))
            }

            // Each violation is shown as one bullet using its string form. An empty list hides the
            // whole card.
            if (clocks.violations.isNotEmpty()) {
                Card(colors = CardDefaults.cardColors(containerColor = Danger), modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text("RULE VIOLATION RISK", style = MaterialTheme.typography.labelMedium, color = Color.White)
                        clocks.violations.forEach { v ->
                            Text("• $v", style = MaterialTheme.typography.bodySmall, color = Color.White)
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(modifier = Modifier.fillMaxWidth()) {
                        HosClock("Drive left", clocks.driveLeftMin)
                        HosClock("Shift left", clocks.windowLeftMin)
                        HosClock("Cycle left", clocks.cycleLeftMin)
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(modifier = Modifier.fillMaxWidth()) {
                        // null gives "No open drive window" and 0 gives "30-min break now". Any
                        // other value is formatted, so 90 gives "30-min break in 1h 30m".
                        val until = clocks.breakInMin
                        val breakText = when {
                            until == null -> "No open drive window"
                            until == 0 -> "30-min break now"
                            else -> "30-min break in ${until.hm()}"
                        }
                        Text(breakText, style = MaterialTheme.typography.bodySmall, color = panelInk, modifier = Modifier.weight(1f))
                        // The label is shown only when the computed clocks report canSplitBreak as
                        // true.
                        if (clocks.canSplitBreak) {
                            Text("7/3 eligible", style = MaterialTheme.typography.bodySmall, color = Color(0xFF168A5F), fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            Text("Duty status", style = MaterialTheme.typography.titleMedium, color = ink)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                // One equal-width button is made for each DutyStatus constant, in declaration
                // order. The highlighted button follows the computed clocks.status, not a local
                // selection.
                DutyStatus.values().forEach { st ->
                    val selected = clocks.status == st
                    // The click stamps the current time into the store and then increments
                    // refresh. Without the increment, the new status would appear only on the next
                    // tick, up to a second later.
                    Button(
                        onClick = { HosStore.setStatus(st, System.currentTimeMillis()); refresh++ },
                        modifier = Modifier.weight(1f).height(56.dp),
                        colors = if (selected) ButtonDefaults.buttonColors()
                        else ButtonDefaults.buttonColors(containerColor = panel, contentColor = panelInk),
                        contentPadding = PaddingValues(4.dp),
                    ) { Text(st.label, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
                }
            }
            Spacer(Modifier.height(12.dp))
            Text("Special driving", style = MaterialTheme.typography.titleMedium, color = ink)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                // Personal uses code 1 and Yard Move uses code 2. Each chip passes its own code to
                // toggleSpecial, and is highlighted when the collected special value equals that
                // code.
                SpecialChip("Personal", special == 1) { HosStore.toggleSpecial(1) }
                SpecialChip("Yard Move", special == 2) { HosStore.toggleSpecial(2) }
            }

            Spacer(Modifier.height(20.dp))
            // The notice is drawn in the ink colour at 70% alpha, so it reads as secondary text.
            Text(
                "Planning aid — until a certified ELD device is connected to the truck's engine, this is not a registered ELD. Log your duty status changes to keep the clocks accurate.",
                style = MaterialTheme.typography.bodySmall,
                color = ink.copy(alpha = 0.7f),
            )
        }
    }
}

/**
 * The RowScope receiver makes weight(1f) available, so the chips share the row width equally. A
 * chip with active set to true uses the default button colours; otherwise it uses the panel
 * colours.
 */
@Composable
private fun RowScope.SpecialChip(label: String, active: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.weight(1f).height(44.dp),
        colors = if (active) ButtonDefaults.buttonColors()
        else ButtonDefaults.buttonColors(containerColor = panel, contentColor = panelInk),
        contentPadding = PaddingValues(4.dp),
    ) { Text(label, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold) }
}

@Composable
private fun RowScope.HosClock(label: String, minutes: Int) {
    // Each clock takes an equal share of the row, so the three clocks split it into thirds. The
    // value is coloured by clockColor, like the card.
    Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(minutes.hm(), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = minutes.clockColor())
        Text(label, style = MaterialTheme.typography.bodyMedium, color = panelInk)
    }
}
