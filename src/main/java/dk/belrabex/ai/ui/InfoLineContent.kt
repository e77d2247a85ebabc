package dk.belrabex.ai.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Re-runs InfoLine with the arguments it was first composed with.
class InfoLineContent(
    private val label: String,
    private val value: String,
    private val modifier: Modifier,
    private val color: Color,
) {
    @Composable
    operator fun invoke() {
        // Arguments are passed by position, so this order must match InfoLine's parameter order;
        // reordering the fields could swap the two strings without a compile error.
        InfoLine(
            label, value, modifier, color)
    }
}

/** A label over its value, the same as the trade screen's account metric. */
@Composable
fun InfoLine(label: String, value: String, modifier: Modifier, color: Color) = AccountMetric(label, value, modifier, color)
