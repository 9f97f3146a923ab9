/*
 * Supplies a fixed dark Material 3 color scheme and a composable wrapper that applies it to its
 * content. The page is near-black with white ink, while every surface and container role is white
 * with dark gray ink, so panels read as light cards on a dark background.
 */
package com.quavelia.maps.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Paper = Color(0xFF262626)
val Ink = Color(0xFFFFFFFF)
val Panel = Color(0xFFFFFFFF)
val PanelInk = Color(0xFF333333)
val Primary = Color(0xFF0E86FF)
val RouteBlue = Color(0xFF2E7CFF)
val Danger = Color(0xFFDC2626)

/**
 * Because surfaceTint equals the white surface, tonal elevation blends white into white, so raised
 * surfaces stay plain white.
 */
private val Scheme = darkColorScheme(
    primary = Primary,
    onPrimary = Ink,
    background = Paper,
    onBackground = Ink,
    surface = Panel,
    onSurface = PanelInk,
    surfaceVariant = Panel,
    onSurfaceVariant = PanelInk,
    surfaceTint = Panel,
    error = Danger,
    onError = Ink,
    outline = Color(0xFFBFC4CC),
    surfaceContainer = Panel,
    surfaceContainerHigh = Panel,
    surfaceContainerHighest = Panel,
    surfaceContainerLow = Panel,
    surfaceContainerLowest = Panel,
)

@Composable
fun MapsTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Scheme, content = content)
}
