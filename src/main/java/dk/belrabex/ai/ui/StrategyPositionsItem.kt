/*
 * Renders the open paper positions as a card inside a lazy list item. It shows a heading, then one
 * row per position with its symbol, entry, stop-loss and take-profit prices, and an open P&L
 * coloured by sign. P&L is worked out per row from the quote mid in the market state, so the
 * section reflects whichever trading and market snapshots the caller passes in.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.belrabex.ai.data.MarketUiState
import dk.belrabex.ai.data.TradingUiState

/**
 * The open paper positions with entry, stop-loss, take-profit and open P&L, read from the state
 * snapshots on each composition.
 */
@Composable
internal fun LazyItemScope.PositionsSection(
    tradingState: TradingUiState,
    marketState: MarketUiState,
) {
        Text("Open Paper Positions", color = textPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 18.dp))
        Spacer(Modifier.height(8.dp))
        GlassCard(Modifier.fillMaxWidth().padding(horizontal = 18.dp), PaddingValues(12.dp, 4.dp)) {
            // The rows follow the iteration order of the positions map. The index is used only to
            // decide where dividers go.
            tradingState.positions.values.forEachIndexed { index, position ->
                // Without a live quote the position is valued at its entry price
                val current = marketState.quotes[position.symbol]?.mid ?: position.averageEntry
                // Example: entry 100, mid 105 and quantity 2 give +10, while the same prices with
                // quantity -2 give -10. The sign therefore depends on quantity as well as on price
                // direction.
                val openPnl = (current - position.averageEntry) * position.quantity
                Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(position.symbol, color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text("Entry ${formatMarketPrice(position.symbol, position.averageEntry)}", color = textSecondary, fontSize = 9.sp)
                        Text("SL ${formatMarketPrice(position.symbol, position.stopLoss)} • TP ${formatMarketPrice(position.symbol, position.takeProfit)}", color = textSecondary, fontSize = 9.sp)
                    }
                    // "%,.2f" groups thousands and rounds to two decimals, so 1234.5 shows as
                    // +$1,234.50. Zero counts as a gain and is shown green with a "+".
                    Text((if (openPnl >= 0) "+" else "") + "$" + String.format("%,.2f", openPnl), color = if (openPnl >= 0) green else red, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                // A divider is drawn after every row except the last, so an empty map draws
                // neither rows nor dividers.
                if (index != tradingState.positions.size - 1) HorizontalDivider(color = divider)
            }
        }
        Spacer(Modifier.height(18.dp))
    }
