/*
 * Defines the app's dark green palette as top-level Color constants. BelraBexTheme wraps Compose
 * content in a Material 3 theme whose dark scheme is built from some of these constants.
 */
package dk.belrabex.ai.ui

import androidx.compose.runtime.Composable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

val Bg = Color(0xFF07100D)
val BgDeep = Color(0xFF040907)
val Surface = Color(0xFF0D1714)
val Surface2 = Color(0xFF111E1A)
val Surface3 = Color(0xFF16241F)
val Green = Color(0xFF16F39A)
val GreenDim = Color(0xFF0ABF76)
val GreenSoft = Color(0xFF163D2E)
val Red = Color(0xFFFF5B62)
val Amber = Color(0xFFFFB548)
val Purple = Color(0xFFB650E6)
val Blue = Color(0xFF3E82FF)
val TextPrimary = Color(0xFFF4F7F6)
val TextSecondary = Color(0xFF92A39D)
val Divider = Color(0xFF20302A)

/**
 * Only the listed roles are set; darkColorScheme supplies its own defaults for every other role.
 */
private val PulseColors = darkColorScheme(
    primary = Green,
    onPrimary = Color.Black,
    secondary = GreenDim,
    background = Bg,
    onBackground = TextPrimary,
    surface = Surface,
    onSurface = TextPrimary,
    error = Red,
)

@Composable
fun BelraBexTheme(content: @Composable () -> Unit) {
    // Screens must sit inside this composable for MaterialTheme.colorScheme to resolve to these
    // colours.
    MaterialTheme(colorScheme = PulseColors, content = content)
}
