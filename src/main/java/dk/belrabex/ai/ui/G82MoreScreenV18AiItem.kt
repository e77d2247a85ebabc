/*
 * Renders the "AI & Strategi" lazy-list entry as a menu row that toggles a shared open-section
 * key, and shows an expanded panel with trading-mode choices and AI status lines while that key is
 * "ai". The key is a single String? in the caller's MutableState, so opening this section replaces
 * any other stored key. Mode changes are passed up through onExecutionModeChange rather than
 * stored here, and the highlighted choice follows tradingState.executionMode once the caller
 * updates it.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.belrabex.ai.data.ExecutionMode
import dk.belrabex.ai.data.GlobalResearchUiState
import dk.belrabex.ai.data.TradingUiState

// V18: trading mode + AI status expandable.
@Composable
fun LazyItemScope.G82MoreScreenV18AiItem(
    openState: MutableState<String?>,
    globalResearchState: GlobalResearchUiState,
    tradingState: TradingUiState,
    onExecutionModeChange: (ExecutionMode) -> Unit,
) {
    run {
        val openValue = openState.value

        // Tapping flips the key between "ai" and null, so the row acts as a toggle: null becomes
        // "ai", and "ai" becomes null; any other key also becomes "ai".
        V18MenuRow(
            title = "AI & Strategi",
            sub = "AI-status · læring · handelsmåde",
            icon = Icons.Outlined.Psychology,
            selected = openValue == "ai",
            onClick = {
                openState.value = if (openState.value == "ai") null else "ai"
            },
        )

        // The panel is composed only while the key equals "ai", so collapsing removes its content
        // entirely.
        if (openState.value == "ai") {
            V18Expand {
                Text("Handelsmåde", color = G82Text, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(7.dp))

                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The four fixed mode/label pairs each get weight 1f, so they split the row
                    // width into equal quarters.
                    listOf(
                        ExecutionMode.MANUAL to "Manuel",
                        ExecutionMode.SEMI_AUTO to "Semi",
                        ExecutionMode.FULL_AUTO to "Auto",
                        ExecutionMode.RAPID_AUTO to "Rapid",
                    ).forEach { item ->
                        val mode = item.first
                        val label = item.second

                        V18Choice(
                            text = label,
                            selected = tradingState.executionMode == mode,
                            modifier = Modifier.weight(1f),
                        ) {
                            onExecutionModeChange(mode)
                        }
                    }
                }

                Spacer(Modifier.height(10.dp))

                V18AiStatus("Lokal analyse", true)
                // "Global AI" reads as healthy only while globalResearchState.lastError is null;
                // the other four status lines are passed fixed literal flags.
                V18AiStatus("Global AI", globalResearchState.lastError == null)
                V18AiStatus("Læringsmotor", true)
                V18AiStatus("Validering", true)
                V18AiStatus("Dyb analyse", false)
            }
        }
    }
}
