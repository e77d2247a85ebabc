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

/**
 * Lazy list item content for the chat screen's prompt suggestions: five
 * prompts laid out as a row of two, one full-width prompt and a row of two.
 * Tapping a prompt forwards its text to [onAsk].
 */
internal class G82ChatPromptsItem(
    private val prompts: List<String>,
    private val onAsk: (String) -> Unit,
) {
    /**
     * Indexes prompts 0 through 4 directly, so the list must hold at least five entries or
     * composition throws IndexOutOfBoundsException; entries past the fifth are never shown.
     */
    @Composable
    fun LazyItemScope.invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                // Equal weights split the row's width evenly between the two prompts after the
                // 7.dp gap, regardless of text length.
                V18Prompt(prompts[0], Modifier.weight(1f)) { onAsk(prompts[0]) }
                V18Prompt(prompts[1], Modifier.weight(1f)) { onAsk(prompts[1]) }
            }
            // The middle prompt spans the full column width instead of sharing a row.
            V18Prompt(prompts[2], Modifier.fillMaxWidth()) { onAsk(prompts[2]) }
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                V18Prompt(prompts[3], Modifier.weight(1f)) { onAsk(prompts[3]) }
                V18Prompt(prompts[4], Modifier.weight(1f)) { onAsk(prompts[4]) }
            }
        }
    }
}
