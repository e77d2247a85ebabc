/*
 * Formats caller-computed forecast results into one row of four equal-width metrics, followed by a
 * small note on how signals are judged. This code only turns the figures into text.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dk.belrabex.ai.data.SignalPrediction

@Composable
fun LazyItemScope.ForecastAuditSection(
    evaluated: List<SignalPrediction>,
    winRate: Double,
    avgReturn: Double,
    best: SignalPrediction?
) {
    SettingsSection("Forecast Audit", Icons.Outlined.BarChart) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // A winRate of 66.7 prints as "67%" because no decimals are kept; an empty list shows
            // a dash whatever value was passed.
            AuditMetric("Win Rate", if (evaluated.isEmpty()) "—" else "%.0f%%".format(winRate), Modifier.weight(1f))
            AuditMetric("Signals", evaluated.size.toString(), Modifier.weight(1f))
            // Only non-negative values get an added plus; negatives keep their own minus, so 1.234
            // shows "+1.23%" and -0.5 shows "-0.50%".
            AuditMetric("Avg Return", if (evaluated.isEmpty()) "—" else "${if (avgReturn >= 0) "+" else ""}%.2f%%".format(avgReturn), Modifier.weight(1f))
            // The dash here depends on best being null, not on the list being empty.
            AuditMetric("Best", if (best != null) "${if (best.returnPct >= 0) "+" else ""}%.1f%%".format(best.returnPct) else "—", Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Signals are frozen before outcomes are known, then evaluated against real market prices.",
            color = G82Muted,
            fontSize = 8.sp,
            lineHeight = 12.sp
        )
    }
}
