/*
 * Draws a trading-account header for the home screen. It shows whether the account is a test or
 * real-money one, then either the virtual equity or a broker status pill, then two buttons that
 * pick the mode, and a short note when in test mode. Every branch reads the single
 * `tradingState.mode` value given to the constructor. The buttons only report the chosen mode
 * through `onModeChange`, so the screen changes only when the caller builds a new instance with an
 * updated state.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.belrabex.ai.data.AccountMode
import dk.belrabex.ai.data.TradingUiState

/**
 * Holds a fixed snapshot of state and equity, so new values need a new instance followed by
 * recomposition.
 */
internal class HomeScreenContent(
    private val tradingState: TradingUiState,
    private val equity: Double,
    private val onModeChange: (AccountMode) -> Unit
) {

    @Composable
    fun ColumnScope.Content() {

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 lets this column take all leftover width, which pushes the equity block or
            // the pill to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Trading Account",
                    color = textSecondary,
                    fontSize = 10.sp
                )
                // Only PAPER counts as test mode, so any other mode is shown as "REAL MONEY" in
                // red.
                Text(
                    if (tradingState.mode == AccountMode.PAPER)
                        "TEST ACCOUNT"
                    else
                        "REAL MONEY",
                    color = if (tradingState.mode == AccountMode.PAPER)
                        blue
                    else
                        red,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }

            if (tradingState.mode == AccountMode.PAPER) {
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        "Virtual Equity",
                        color = textSecondary,
                        fontSize = 9.sp
                    )
                    // Without an explicit locale, `String.format` uses the device's default format
                    // locale. For example, 12345.6 becomes "$12,345.60" in English but
                    // "$12.345,60" in Danish.
                    Text(
                        "$" + String.format("%,.2f", equity),
                        color = textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            } else {
                // Outside PAPER mode the equity value is not shown at all.
                StatusPill("BROKER NOT CONNECTED", red, true)
            }
        }

        Spacer(Modifier.height(10.dp))

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Clicking only calls `onModeChange`. The highlight follows `tradingState.mode`, not
            // the click, so it moves only once the caller supplies new state.
            Button(
                onClick = { onModeChange(AccountMode.PAPER) },
                modifier = Modifier
                    .weight(1f)
                    .height(38.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (tradingState.mode == AccountMode.PAPER)
                        blue.copy(alpha = 0.18f)
                    else
                        surface3,
                    contentColor = if (tradingState.mode == AccountMode.PAPER)
                        blue
                    else
                        textSecondary
                )
            ) {
                Text("TEST", fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
            }

            // Both buttons have weight 1, so they split the row equally after the 8 dp gap.
            Button(
                onClick = { onModeChange(AccountMode.LIVE) },
                modifier = Modifier
                    .weight(1f)
                    .height(38.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (tradingState.mode == AccountMode.LIVE)
                        red.copy(alpha = 0.18f)
                    else
                        surface3,
                    contentColor = if (tradingState.mode == AccountMode.LIVE)
                        red
                    else
                        textSecondary
                )
            ) {
                Text(
                    "LIVE",
                    fontSize = 10.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
        }

        // The spacer and note appear only in PAPER mode, so in LIVE mode the content ends at the
        // buttons.
        if (tradingState.mode == AccountMode.PAPER) {
            Spacer(Modifier.height(7.dp))
            Text(
                "Fiktive penge • rigtige live kurser • AI-signaler kan testes uden økonomisk risiko",
                color = textSecondary,
                fontSize = 9.sp
            )
        }
    }
}
