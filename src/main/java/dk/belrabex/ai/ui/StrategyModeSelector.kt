/*
 * Draws two side-by-side mode cards and reports the tapped mode through onModeChange. Below them
 * it shows either the paper account's equity, cash and profit/loss with a reset button, or a
 * notice for live mode. Nothing is remembered here: the selected mode and cash come from
 * TradingUiState, while equity and pnl are passed in separately. A tap therefore only shows as
 * selected once the caller updates the state and recomposes. AccountCard is the shared button
 * behind both cards.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dk.belrabex.ai.data.AccountMode
import dk.belrabex.ai.data.TradingUiState

// Account mode picker plus paper account summary, shown inside the strategy screen's glass card.
@Composable
internal fun ColumnScope.StrategyModeSelector(
    tradingState: TradingUiState,
    onModeChange: (AccountMode) -> Unit,
    equity: Double,
    pnl: Double,
    onReset: () -> Unit
) {
    // Both cards take weight(1f), so they split the row's width evenly whatever their text length.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AccountCard(
            "Testkonto",
            "Fiktive penge\nRigtige live kurser",
            tradingState.mode == AccountMode.PAPER,
            Blue,
            Modifier.weight(1f),
            { onModeChange(AccountMode.PAPER) }
        )
        AccountCard(
            "Rigtige penge",
            "Broker kr\u00e6ves\nAuto l\u00e5st",
            tradingState.mode == AccountMode.LIVE,
            Red,
            Modifier.weight(1f),
            { onModeChange(AccountMode.LIVE) }
        )
    }
    Spacer(Modifier.height(14.dp))
    // Any mode other than PAPER falls to the else branch, so the metrics and reset button appear
    // only for the paper account.
    if (tradingState.mode == AccountMode.PAPER) {
        Row(modifier = Modifier.fillMaxWidth()) {
            // Equity is coloured by the sign of pnl, not of equity itself, and a pnl of exactly
            // 0.0 counts as a gain. "%,.2f" uses the default locale; in an English locale 12345.6
            // shows as $12,345.60.
            MetricCell("Equity", "\$" + "%,.2f".format(equity), if (pnl >= 0.0) Green else Red, Modifier.weight(1f))
            MetricCell("Cash", "\$" + "%,.2f".format(tradingState.cash), TextPrimary, Modifier.weight(1f))
            // Only non-negative values get an explicit "+". A pnl of -5.5 comes out as $-5.50,
            // since the format itself supplies the minus after the dollar sign.
            MetricCell(
                "P/L",
                (if (pnl >= 0.0) "+" else "") + "\$" + "%,.2f".format(pnl),
                if (pnl >= 0.0) Green else Red,
                Modifier.weight(1f)
            )
        }
        Spacer(Modifier.height(12.dp))
        // onReset is passed straight through; the reset itself happens in the caller.
        OutlinedButton(
            onClick = onReset,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Blue),
            border = BorderStroke(1.dp, Blue.copy(alpha = 0.45f))
        ) {
            Text("Nulstil testkonto", fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    } else {
        Text(
            "Rigtige handler er l\u00e5st. Appen kan ikke sende en live ordre endnu.",
            color = TextSecondary,
            fontSize = 11.sp,
            lineHeight = 15.sp
        )
    }
}

// Selectable card for choosing an account mode.
@Composable
private fun AccountCard(title: String, subtitle: String, selected: Boolean, accent: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // A selected card gets the accent for its border and text plus a 2dp border, while unselected
    // cards fall back to the shared card colours.
    val border = if (selected) accent else CardBorder
    val bg = if (selected) Color(0xFF09142E) else CardLayer
    // heightIn gives both cards a floor of 72dp while still letting them grow if their text wraps
    // further.
    OutlinedButton(onClick = onClick, modifier = modifier.heightIn(min = 72.dp), shape = RoundedCornerShape(14.dp), border = BorderStroke(if (selected) 2.dp else 1.dp, border), colors = ButtonDefaults.outlinedButtonColors(containerColor = bg, contentColor = if (selected) accent else TextSecondary)) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(title, color = if (selected) accent else TextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 14.sp)
            Text(subtitle, color = TextSecondary, fontSize = 10.sp, lineHeight = 12.sp, textAlign = TextAlign.Center)
        }
    }
}
