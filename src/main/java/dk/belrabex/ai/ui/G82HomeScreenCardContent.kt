/*
 * Renders the body of a profit-and-loss card inside a caller's Column, with a left column holding
 * the account label, total equity and free cash, and a right column holding an optional
 * open-positions badge above a tinted P/L box. Equity, pnl and pnlPct arrive as separate
 * parameters rather than being read from TradingUiState, so the caller decides how they are
 * derived. The only logic here is choosing labels and colors and formatting numbers.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.belrabex.ai.data.AccountMode
import dk.belrabex.ai.data.TradingUiState

/**
 * The ColumnScope receiver means this can only be called from inside a Column.
 */
@Composable
fun ColumnScope.PnlCardContent(
    tradingState: TradingUiState,
    equity: Double,
    pnl: Double,
    pnlPct: Double
) {
    run {
        val t = tradingState
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // weight(1f) gives this column whatever width is left after the unweighted right
            // column is measured at its natural size.
            Column(Modifier.weight(1f)) {
                // Any mode other than PAPER is labelled as real money.
                Text(
                    if (t.mode == AccountMode.PAPER) "Test Account" else "Real Money",
                    color = G82Text,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(4.dp))
                // The format groups thousands and keeps two decimals; in an English default locale
                // 12345.6 shows as "$12,345.60".
                Text(
                    "$" + "%,.2f".format(equity),
                    color = G82Text,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Black
                )
                Text(
                    "Samlet kontoværdi",
                    color = G82Muted,
                    fontSize = 10.sp
                )
                // Cash uses the same grouped two-decimal format as equity.
                Text(
                    "Fri paper cash $" + "%,.2f".format(t.cash),
                    color = G82Mint,
                    fontSize = 10.sp
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                // The badge is drawn only when at least one position is open; with none, only the
                // 6dp spacer sits above the P/L box.
                if (t.positions.isNotEmpty()) {
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = G82Mint.copy(alpha = 0.14f),
                        border = BorderStroke(1.dp, G82Mint.copy(alpha = 0.65f))
                    ) {
                        Row(
                            Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(
                                Modifier
                                    .size(8.dp)
                                    .clip(RoundedCornerShape(100))
                                    .background(G82Mint)
                            )
                            Spacer(Modifier.width(6.dp))
                            // For example, 3 open positions with a limit of 5 reads "3 / 5
                            // positioner åbne".
                            Text(
                                "${t.positions.size} / ${t.maxOpenPositions} positioner åbne",
                                color = G82TextSoft,
                                fontSize = 8.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
                // A pnl of exactly 0.0 counts as a gain and is drawn in mint.
                val pnlColor = if (pnl >= 0.0) G82Mint else G82Red
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = pnlColor.copy(alpha = 0.12f),
                    border = BorderStroke(1.dp, pnlColor.copy(alpha = 0.50f))
                ) {
                    Column(
                        Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        horizontalAlignment = Alignment.End
                    ) {
                        // The percentage is shown as given, with two decimals and no forced plus
                        // sign, so -1.234 becomes "-1.23%".
                        Text(
                            "Åbent P/L ${"%.2f".format(pnlPct)}%",
                            color = pnlColor,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The plus flag always prints a sign, so 1234.5 becomes "+1,234.50$" and
                        // -3 becomes "-3.00$".
                        Text(
                            "${"%+,.2f".format(pnl)}$",
                            color = if (pnl >= 0.0) G82TextSoft else G82Red,
                            fontSize = 8.sp
                        )
                    }
                }
            }
        }
    }
}
