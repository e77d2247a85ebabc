/*
 * Draws one row per fill for at most the first six entries of the trading history, emitted into
 * the caller's column. Each row shows a side pill, the symbol with a short date and time, and on
 * the right the formatted price, plus realized profit or loss on sell fills only.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.belrabex.ai.data.TradingUiState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun ColumnScope.TradeScreenRecentFills(
    tradingState: TradingUiState,
) {
    // take(6) caps the list at six rows, and an empty history draws nothing.
    tradingState.history.take(6).forEachIndexed { index, fill ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StatusPill(
                text = fill.side,
                color = if (fill.side == "BUY") green else red,
                selected = true,
            )
            Spacer(Modifier.width(9.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(fill.symbol, color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // Date treats timestamp as epoch milliseconds, and the pattern gives text such as
                // "05/03 14:07" in the device locale.
                Text(SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(Date(fill.timestamp)), color = textSecondary, fontSize = 9.sp)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(formatMarketPrice(fill.symbol, fill.price), color = textPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                if (fill.side == "SELL") {
                    // Zero gets "+"; a negative value already carries its own minus sign from the
                    // format.
                    val sign = if (fill.realizedPnl >= 0) "+" else ""
                    // A realizedPnl of 1234.5 renders as "P/L +$1,234.50".
                    Text("P/L $sign$${"%,.2f".format(fill.realizedPnl)}", color = if (fill.realizedPnl >= 0) green else red, fontSize = 9.sp)
                }
            }
        }
        // Divider between rows, none after the last shown fill
        if (index < minOf(5, tradingState.history.lastIndex)) {
            // With ten fills the bound is minOf(5, 9) = 5, so rows 0 to 4 get dividers; with three
            // fills it is 2, so rows 0 and 1 do.
            HorizontalDivider(color = divider)
        }
    }
}
