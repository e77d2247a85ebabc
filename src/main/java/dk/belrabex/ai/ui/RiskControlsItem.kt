/*
 * Renders a risk settings section with three equal-width readouts from the trading state and three
 * buttons that each call onRiskChange with one computed value and null for the other three
 * arguments.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dk.belrabex.ai.data.TradingUiState

@Composable
fun LazyItemScope.RiskControlsItem(
    tradingState: TradingUiState,
    onRiskChange: (Double?, Int?, Double?, Boolean?) -> Unit
) {
    run {
            SettingsSection("Risk Controls", Icons.Outlined.Shield) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // String.format uses the default locale, so 1.5 shows as "1.50%" or with a
                    // comma as the decimal separator.
                    RiskBox("Risk / trade", "${"%.2f".format(tradingState.positionSizePct)}%", Modifier.weight(1f))
                    RiskBox("Max open", tradingState.maxOpenPositions.toString(), Modifier.weight(1f))
                    RiskBox("Daily loss", "${"%.1f".format(tradingState.maxDailyLossPct)}%", Modifier.weight(1f))
                }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    SmallControl("\u2212 Risk", Modifier.weight(1f)) {
                        // Position size goes in the third argument; stepping down from 0.4 gives
                        // 0.15, which is raised to the 0.25 floor.
                        onRiskChange(null, null, (tradingState.positionSizePct - 0.25).coerceAtLeast(0.25), null)
                    }
                    SmallControl("+ Risk", Modifier.weight(1f)) {
                        // From 4.9 the step gives 5.15, which is capped at 5.0.
                        onRiskChange(null, null, (tradingState.positionSizePct + 0.25).coerceAtMost(5.0), null)
                    }
                    SmallControl("+ Slots", Modifier.weight(1f)) {
                        // Slot count goes in the second argument and stops at 8; no button here
                        // lowers it.
                        onRiskChange(null, (tradingState.maxOpenPositions + 1).coerceAtMost(8), null, null)
                    }
                }
            }
    }
}
