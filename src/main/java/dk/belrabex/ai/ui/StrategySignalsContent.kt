/*
 * Shows trading signals inside an existing column: an empty signals map shows a waiting message,
 * otherwise the map's values are sorted by score, highest first, and each becomes a row with
 * symbol, action pill and reason on the left and score plus RSI on the right, with dividers
 * between rows.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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

import dk.belrabex.ai.data.SignalAction
import dk.belrabex.ai.data.TradingUiState

@Composable
fun ColumnScope.StrategySignalsContent(tradingState: TradingUiState) {
    if (tradingState.signals.isEmpty()) {
        Text(
            "Samler live prisdata. Første signal kommer, når der er nok datapunkter.",
            color = textSecondary,
            fontSize = 11.sp,
            modifier = Modifier.padding(vertical = 12.dp)
        )
    } else {
        // Sorting the map's values yields an ordered list on each recomposition; scores 3, 7, 5
        // appear as 7, 5, 3.
        tradingState.signals.values.sortedByDescending { it.score }.forEachIndexed { index, sig ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f gives this column all width the right column leaves, pushing score and
                // RSI to the end edge.
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(sig.symbol, color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(7.dp))
                        // Any action other than BUY or SELL falls through to amber.
                        val pillColor = when (sig.action) {
                            SignalAction.BUY -> green; SignalAction.SELL -> red; else -> amber
                        }
                        StatusPill(sig.action.name, pillColor, true)
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(sig.reason, color = textSecondary, fontSize = 9.sp, lineHeight = 12.sp)
                }
                Column(horizontalAlignment = Alignment.End) {
                    val scoreColor = when (sig.action) {
                        SignalAction.BUY -> green; SignalAction.SELL -> red; else -> textPrimary
                    }
                    Text("${sig.score}", color = scoreColor, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    // One decimal place, so 42.37 shows as 42.4; format uses the default locale,
                    // which can change the decimal separator.
                    Text("RSI ${"%.1f".format(sig.rsi)}", color = textSecondary, fontSize = 9.sp)
                }
            }
            // The sorted list has as many entries as the map, so this skips the divider after the
            // last row only.
            if (index != tradingState.signals.size - 1) {
                HorizontalDivider(color = divider)
            }
        }
    }
}
