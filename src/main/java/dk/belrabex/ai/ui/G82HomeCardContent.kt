/*
 * Lays out an account card inside the caller's column: a top row with equity and a tinted badge,
 * then a row of three equal-width metrics. The sign of totalPnl alone picks mint or red for both
 * the badge and the result metric. totalPct goes only to the badge content, and the position count
 * and cash come from tradingState.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.belrabex.ai.data.TradingUiState

// Account card on the home screen: equity with P&L badge, then open positions, cash and result.
@Composable
fun ColumnScope.PnlCardContent(
    totalPnl: Double,
    equity: Double,
    totalPct: Double,
    tradingState: TradingUiState,
) {
    run {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Testkonto", color = G82Text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // Without an explicit locale, "%,.2f" groups by the device locale, e.g. 12345.6
                // shows as "$12,345.60" in English.
                Text("$" + String.format("%,.2f", equity), color = G82Text, fontSize = 32.sp, fontWeight = FontWeight.Black)
            }
            // A totalPnl of exactly 0.0 counts as a gain and gets mint, with the fill at 12% alpha
            // and the border at 55%.
            Surface(shape = RoundedCornerShape(12.dp), color = (if (totalPnl >= 0.0) G82Mint else G82Red).copy(alpha = .12f), border = BorderStroke(1.dp, (if (totalPnl >= 0.0) G82Mint else G82Red).copy(alpha = .55f))) {
                G82PnlPctContent(totalPct, totalPnl)
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.Top) {
            V18Metric("Åbne handler", tradingState.positions.size.toString(), Modifier.weight(1f))
            // Cash is rounded to whole dollars, unlike the two-decimal equity and result.
            V18Metric("Fri kapital", "$" + String.format("%,.0f", tradingState.cash), Modifier.weight(1f))
            // Only non-negative values get a "+", and negatives carry the minus after the dollar
            // sign, e.g. -5.0 shows as "$-5.00".
            V18Metric("Resultat", (if (totalPnl >= 0.0) "+" else "") + "$" + String.format("%,.2f", totalPnl), Modifier.weight(1f), if (totalPnl >= 0.0) G82Mint else G82Red)
        }
    }
}
