/*
 * Renders a card for picking a position size and buying the given symbol at the given quote. The
 * three preset buttons only write into amountState, while the buy button sends the separate
 * buyAmount parameter to onBuy, so a chosen preset reaches onBuy only after the caller passes it
 * back in as buyAmount. A cash balance below 10.0 disables the presets and shows a warning and a
 * reset button.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dk.belrabex.ai.data.MarketQuote
import dk.belrabex.ai.data.TradingUiState

/**
 * cash only controls the presets, the warning and the reset button. marketOpen, buyAmount and
 * blocked only control the buy button.
 */
@Composable internal fun LazyItemScope.G82TradeItem(
    marketOpen: Boolean,
    tradingState: TradingUiState,
    buyAmount: Double,
    amountState: MutableState<Double>,
    cash: Double,
    blocked: Boolean,
    symbol: String,
    quote: MarketQuote,
    onResetPaper: (Double) -> Unit,
    onBuy: (String, MarketQuote, Double) -> Unit
) {
    G82Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Text("Vælg positionsstørrelse", color = G82Text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            listOf(100.0, 500.0, 1000.0).forEach { amount ->
                val active = amountState.value == amount
                // With cash = 9.5 the check 9.5 >= 10.0 fails, so all presets are disabled; with
                // cash = 10.0 they are all enabled, even if cash is below the preset amount.
                OutlinedButton(onClick = { amountState.value = amount }, modifier = Modifier.weight(1f), enabled = cash >= 10.0, shape = RoundedCornerShape(11.dp), colors = ButtonDefaults.outlinedButtonColors(contentColor = if (active) G82Mint else G82Muted), border = BorderStroke(1.dp, if (active) G82Mint else G82Line)) {
                    G82TradeAmountLabel(amount)
                }
            }
        }
        // The count in the warning is the number of open positions in tradingState.
        if (cash < 10.0) { Spacer(Modifier.height(8.dp)); Text("Alle testpengene er bundet i ${tradingState.positions.size} åbne handler.", color = G82Amber, fontSize = 10.sp) }
        Spacer(Modifier.height(10.dp))
        // For example, marketOpen = true, buyAmount = 500.0 and blocked = false enable the button;
        // buyAmount = 5.0 or blocked = true disables it, whatever cash is.
        Button(onClick = { onBuy(symbol, quote, buyAmount) }, modifier = Modifier.fillMaxWidth().height(50.dp), enabled = marketOpen && buyAmount >= 10.0 && !blocked, shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = G82Mint, contentColor = Color.Black, disabledContainerColor = G82Mint.copy(alpha = 0.18f), disabledContentColor = G82Muted)) {
            G82TradeBuyLabel(blocked = blocked, buyAmount = buyAmount, symbol = symbol)
        }
        if (cash < 10.0) {
            Spacer(Modifier.height(7.dp))
            // The reset always asks for a fixed 10000.0 balance.
            OutlinedButton(onClick = { onResetPaper(10000.0) }, modifier = Modifier.fillMaxWidth(), border = BorderStroke(1.dp, G82Line), colors = ButtonDefaults.outlinedButtonColors(contentColor = G82Muted)) {
                Text("Nulstil test-saldo", fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
