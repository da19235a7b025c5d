/*
 * Wraps content in MaterialTheme with one fixed dark color scheme; the system's light or dark
 * setting is not read.
 */
package com.privevia.player.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only these roles are set; all other roles keep darkColorScheme's defaults.
 */
private val EsquemaEscuro = darkColorScheme(
    primary = Color(0xFF29B6F6),
    onPrimary = Color(0xFF001F2E),
    secondary = Color(0xFF0288D1),
    onSecondary = Color.White,
    background = Color(0xFF07111F),
    onBackground = Color.White,
    surface = Color(0xFF0D1B2E),
    onSurface = Color.White
)

@Composable
fun IzyPlayerTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = EsquemaEscuro, content = content)
}
