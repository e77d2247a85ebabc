package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dk.belrabex.ai.data.AccountMode
import dk.belrabex.ai.data.TradingUiState

/**
 * Holds one TradingUiState snapshot. A new instance is needed to show a different mode, since
 * nothing here reads updated state.
 */
private class TradeScreenHeaderItem(
    private val tradingState: TradingUiState,
    private val onModeChange: (AccountMode) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        item.run {
            Column(Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 10.dp)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically) {
                    PulseBrand(true)
                    Spacer(modifier = Modifier.weight(1f))
                    // Any mode other than PAPER shows as "LIVE" in red, even though the LIVE
                    // button below is selected only on an exact LIVE match.
                    StatusPill(
                        text = if (tradingState.mode == AccountMode.PAPER) 
                            "PAPER"
                else "LIVE",
                        color = if (tradingState.mode == AccountMode.PAPER) 
                            blue else red,
                        true)
                }
                Spacer(modifier = Modifier.height(14.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    // Both buttons use weight 1f, so they split the row width evenly after the
                    // 8.dp gap. Clicking always calls onModeChange, even when that mode is already
                    // selected.
                    AccountModeButton(
                        label = "Paper Account",
                        selected = tradingState.mode == AccountMode.PAPER,
                        color = blue,
                        modifier = Modifier.weight(1f),
                        onClick = { onModeChange(AccountMode.PAPER) })
                    // If the mode is neither PAPER nor LIVE, neither button is selected.
                    AccountModeButton(
                        label = "Real Money",
                        selected = tradingState.mode == AccountMode.LIVE,
                        color = red,
                        modifier = Modifier.weight(1f),
                        onClick = { onModeChange(AccountMode.LIVE) })
                }
                Spacer(modifier = Modifier.height(12.dp))
            }
        }
    }
}
