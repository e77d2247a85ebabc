/*
 * Lays out five prompt strings as chips in a vertical stack, and each chip passes its own prompt
 * text to the onAsk callback when clicked.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// 2-column chip grid: prompts 0 and 1 / prompt 2 full width / prompts 3 and 4.
private class PromptChipsItem(
    private val prompts: List<String>,
    private val onAsk: (String) -> Unit
) {
    @Suppress("unused")
    @Composable
    fun invoke(item: LazyItemScope) {
        // Indexes 0 to 4 are read directly, so a list shorter than five throws
        // IndexOutOfBoundsException and entries past index 4 are ignored.
        Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                // Equal weight 1f splits the row width left after the 7.dp gap evenly, so both
                // chips get the same width whatever their text length.
                PromptChip(prompts[0], Modifier.weight(1f)) { onAsk(prompts[0]) }
                PromptChip(prompts[1], Modifier.weight(1f)) { onAsk(prompts[1]) }
            }
            // This chip sits in the Column rather than a Row, so fillMaxWidth spans the full
            // width.
            PromptChip(prompts[2], Modifier.fillMaxWidth(), onClick = { onAsk(prompts[2]) })
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                PromptChip(prompts[3], Modifier.weight(1f)) { onAsk(prompts[3]) }
                PromptChip(prompts[4], Modifier.weight(1f)) { onAsk(prompts[4]) }
            }
        }
    }
}
