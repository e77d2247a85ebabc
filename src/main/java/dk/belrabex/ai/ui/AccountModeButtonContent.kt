/*
 * Holds the five arguments of one AccountModeButton call, so invoking this object from a
 * composable draws that button again with the same label, selection, colour, modifier and click
 * handler.
 */
package dk.belrabex.ai.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Re-runs AccountModeButton with the arguments it was first composed with.
class AccountModeButtonContent(
    private val label: String,
    private val selected: Boolean,
    private val color: Color,
    private val modifier: Modifier,
    private val onClick: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        AccountModeButton(
            label, selected, color, modifier, onClick)
    }
}
