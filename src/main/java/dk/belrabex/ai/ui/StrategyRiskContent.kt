/*
 * Renders the risk settings block: three stepper rows (daily loss cap, open-position cap, position
 * size) split by dividers, then a stop-protection row with a switch. Each control computes one new
 * value from the current tradingState and reports it through onRiskChange, passing null for the
 * other three fields.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dk.belrabex.ai.data.TradingUiState

/**
 * onRiskChange gets exactly one non-null argument per call, matching the control that was touched.
 */
@Composable
fun ColumnScope.RiskSection(
    tradingState: TradingUiState,
    onRiskChange: (
        maxDailyLossPct: Double?,
        maxOpenPositions: Int?,
        positionSizePct: Double?,
        riskProtection: Boolean?
    ) -> Unit,
) {
    run {
        // Steps of 0.5 clamped to 0.5..10.0; at 0.5, minus still calls back with 0.5. The String
        // format uses the default locale, so the decimal mark may be a comma.
        StepperRow(
            label = "Max Daily Loss",
            value = "${"%.1f".format(tradingState.maxDailyLossPct)}%",
            onMinus = { onRiskChange((tradingState.maxDailyLossPct - 0.5).coerceAtLeast(0.5), null, null, null) },
            onPlus = { onRiskChange((tradingState.maxDailyLossPct + 0.5).coerceAtMost(10.0), null, null, null) }
        )
        HorizontalDivider(color = divider)
        // Whole steps clamped to 1..5; from 5, plus reports 5 again.
        StepperRow(
            label = "Max Open Positions",
            value = "${tradingState.maxOpenPositions}",
            onMinus = { onRiskChange(null, (tradingState.maxOpenPositions - 1).coerceAtLeast(1), null, null) },
            onPlus = { onRiskChange(null, (tradingState.maxOpenPositions + 1).coerceAtMost(5), null, null) }
        )
        HorizontalDivider(color = divider)
        // Steps of 0.25 clamped to 0.25..5.0. Two decimals keep values like 1.25 from showing as
        // "1.3%".
        StepperRow(
            label = "Position Size",
            value = "${"%.2f".format(tradingState.positionSizePct)}%",
            onMinus = { onRiskChange(null, null, (tradingState.positionSizePct - 0.25).coerceAtLeast(0.25), null) },
            onPlus = { onRiskChange(null, null, (tradingState.positionSizePct + 0.25).coerceAtMost(5.0), null) }
        )
        HorizontalDivider(color = divider)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // A 34 dp circle filled with red at 15% opacity holds the small "STOP" label.
            Box(Modifier.size(34.dp).background(red.copy(.15f), CircleShape), contentAlignment = Alignment.Center) {
                Text("STOP", color = red, fontSize = 9.sp, fontWeight = FontWeight.Black)
            }
            Spacer(Modifier.width(10.dp))
            // weight(1f) lets the text take the leftover width, which pushes the switch to the
            // row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("Daily Loss Protection", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text("Stopper Full Auto, hvis dagsgrænsen rammes.", color = textSecondary, fontSize = 9.sp)
            }
            // The switch shows tradingState.riskProtection, so it only appears flipped once the
            // caller feeds back updated state; the new checked value goes in the fourth argument.
            Switch(
                checked = tradingState.riskProtection,
                onCheckedChange = { onRiskChange(null, null, null, it) },
                colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = green, uncheckedThumbColor = textSecondary, uncheckedTrackColor = surface3)
            )
        }
    }
}
