/*
 * Shows one open paper position as a home card, with its live quote and the source of its first
 * BUY fill, followed by an 8 dp gap.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dk.belrabex.ai.data.MarketUiState
import dk.belrabex.ai.data.PaperPosition
import dk.belrabex.ai.data.TradingUiState

@Composable
fun OpenPositionItem(
    position: PaperPosition,
    marketState: MarketUiState,
    tradingState: TradingUiState,
    onOpenTrade: (String) -> Unit,
) {
    // Null when the quotes map has no entry for the symbol, and the card receives that null.
    val quote = marketState.quotes[position.symbol]
    // Source of the first BUY fill recorded for this symbol
    val src = tradingState.history.firstOrNull { it.symbol == position.symbol && it.side == "BUY" }?.source
    // Also keyed on position because the lambda captures position.symbol, so a new position never
    // reuses the old symbol.
    val openTrade = remember(onOpenTrade, position) { { onOpenTrade(position.symbol) } }
    OpenPositionHomeCard(position, quote, src, openTrade)
    Spacer(Modifier.height(8.dp))
}
