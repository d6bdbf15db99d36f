/*
 * Defines one fixed dark Material 3 color scheme and a composable wrapper that applies it to the
 * UI content passed in.
 */
package app.syvedex.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Color roles not set here keep the defaults from darkColorScheme.
 */
val DarkColorScheme = darkColorScheme(
    primary = Color(0xFF2962FF),
    onPrimary = Color.White,
    secondary = Color(0xFF00E676),
    onSecondary = Color.Black,
    tertiary = Color(0xFFF23645),
    background = Color(0xFF131722),
    onBackground = Color(0xFFD1D4DC),
    surface = Color(0xFF1E222D),
    onSurface = Color(0xFFD1D4DC),
    surfaceVariant = Color(0xFF2A2E39),
    onSurfaceVariant = Color(0xFF787B86),
)

/**
 * Always applies the dark scheme, with no check of the system setting; typography and shapes are
 * not passed.
 */
@Composable
fun SyveDexTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = DarkColorScheme,
        content = content,
    )
}
