/*
 * Wraps composable content in Material 3 with one fixed light colour scheme, so every screen
 * inside reads the same primary and secondary colours from MaterialTheme.
 */
package ci.mdt.mobile.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The app's two colours, as in the Theme.MDTMobile style: teal for the frame, orange for accents.
private val MdtTeal = Color(0xFF0E3041)
private val MdtOrange = Color(0xFFF47A22)

/**
 * Tertiary reuses the orange, and roles left unset keep the lightColorScheme defaults.
 */
private val MdtColors = lightColorScheme(
    primary = MdtTeal,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD3E4EC),
    onPrimaryContainer = MdtTeal,
    secondary = MdtOrange,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFE0CC),
    onSecondaryContainer = Color(0xFF4A2000),
    tertiary = MdtOrange,
    onTertiary = Color.White,
)

@Composable
fun MdtTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = MdtColors, content = content)
}
