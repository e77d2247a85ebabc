/*
 * Shows three risk figures in equal-width columns, with two buttons below them that step the
 * per-trade position size down or up. Each button works out the new size from the current
 * tradingState. It passes that size as the third argument to onRiskChange and null in the other
 * three slots. The panel holds no state of its own, so the new value appears only once the caller
 * supplies an updated tradingState.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dk.belrabex.ai.data.TradingUiState

/** Expanded risk panel: current risk metrics and buttons that step the position size. */
@Composable
fun ColumnScope.RiskExpandContent(
    tradingState: TradingUiState,
    onRiskChange: (Double?, Int?, Double?, Boolean?) -> Unit,
) {
    run {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Kotlin's String.format uses the default locale, so 1.5 shows as "1.50%" or "1,50%"
            // depending on the device.
            V18Metric("Risiko pr. handel", "%.2f".format(tradingState.positionSizePct) + "%",
                modifier = Modifier.weight(1f))
            V18Metric("Maks. handler", tradingState.maxOpenPositions.toString(),
                modifier = Modifier.weight(1f))
            V18Metric("Dagligt tab", "%.1f".format(tradingState.maxDailyLossPct) + "%",
                modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        // Position size moves in 0.25 steps, kept within 0.25..5.0.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Each button applies its bound on one side only: at 0.25, minus gives 0.0, which is
            // raised back to 0.25, so the callback still fires with the size unchanged.
            OutlinedButton(
                onClick = { onRiskChange(null, null, (tradingState.positionSizePct - 0.25).coerceAtLeast(0.25), null) },
                modifier = Modifier.weight(1f),
            ) { Text("\u2212 Risiko") }
            // At 4.9, plus gives 5.15, which is capped to 5.0.
            OutlinedButton(
                onClick = { onRiskChange(null, null, (tradingState.positionSizePct + 0.25).coerceAtMost(5.0), null) },
                modifier = Modifier.weight(1f),
            ) { Text("+ Risiko") }
        }
    }
}
