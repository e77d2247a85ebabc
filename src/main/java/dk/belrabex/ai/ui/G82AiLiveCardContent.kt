/*
 * Renders a compact card that summarises what the trading AI has learned from closed trades and,
 * when a symbol is in focus, that symbol's market type, calibrated score, ensemble summary, setup
 * statistics and expected edge. Values arrive already computed through the parameters, and the
 * composable only formats them and picks colours and labels. The numbers use `String.format`, so
 * their decimal separator follows the device's default locale.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dk.belrabex.ai.data.EnsembleDecision
import dk.belrabex.ai.data.ExecutionMode
import dk.belrabex.ai.data.LearningStats
import dk.belrabex.ai.data.SetupLearning
import dk.belrabex.ai.data.TradingUiState

/**
 * `stats` drives the always-visible learning summary. All the focus parameters are read only
 * inside the block that runs when `focusSymbol` is non-null.
 */
@Composable
fun G82AiLiveCardContent(
    stats: LearningStats,
    focusSymbol: String?,
    focusCalibrationSamples: Double,
    focusCalibrated: Int?,
    focusRegime: String?,
    focusEnsemble: EnsembleDecision?,
    focusSetupLearning: SetupLearning?,
    tradingState: TradingUiState,
    focusEdge: Double?
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(11.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("AI LÆRER", modifier = Modifier.weight(1f), color = g82Mint, fontSize = 9.sp, fontWeight = FontWeight.Black)
            Text("TESTER SIG SELV", color = g82Muted, fontSize = 6.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(5.dp))
        // With no closed trades there are no rates to show, so a fixed explanatory sentence
        // replaces the statistics line.
        if (stats.closedTrades == 0) {
            Text(
                "Ingen afsluttede handler at lære af endnu. G82 gemmer nu hvorfor den gik ind, hvordan markedet så ud, handelsomkostningerne og resultatet.",
                color = g82Text,
                fontSize = 8.sp,
                lineHeight = 11.sp
            )
        } else {
            // A "+" is prepended only for non-negative averages, because negative values already
            // carry a minus from the format. For example, 1.234 shows as "+1.23", -0.5 as "-0.50"
            // and 0.0 as "+0.00".
            Text(
                "${stats.closedTrades} afsluttede handler • vundet ${"%.0f".format(stats.winRatePct)}% • gennemsnit ${if (stats.avgReturnPct >= 0) "+" else ""}${"%.2f".format(stats.avgReturnPct)}%",
                color = g82Text,
                fontSize = 8.sp,
                lineHeight = 11.sp
            )
            // The best-regime line appears only when `bestRegime` is non-null.
            stats.bestRegime?.let { regime ->
                Text("Bedste markedstype: ${regime.humanStatus()} • vundet ${"%.0f".format(stats.bestRegimeWinRatePct)}%", color = g82Muted, fontSize = 7.sp)
            }
        }

        focusSymbol?.let { symbol ->
            Spacer(Modifier.height(7.dp))
            Text("NU: $symbol", color = g82Text, fontSize = 8.sp, fontWeight = FontWeight.Bold)
            // 3.0 effective samples is the cutoff between the two wordings. At 2.4 the second form
            // reads "2.4/3", while at 3.0 or more the first form is used. A null `focusCalibrated`
            // prints a dash in both.
            val calibrationText =
                if (focusCalibrationSamples >= 3.0) {
                    "adaptivt justeret ${focusCalibrated ?: "—"}% · ${"%.1f".format(focusCalibrationSamples)} effektive lignende setups"
                } else {
                    "AI-vurdering ${focusCalibrated ?: "—"}% · samler lignende setups ${"%.1f".format(focusCalibrationSamples)}/3"
                }
            // Without an ensemble decision this is an empty string, so the line below ends at the
            // calibration text.
            val ensembleText = focusEnsemble?.let { " • ${it.summary.humanStatus()}" }.orEmpty()
            // A null regime is replaced by a default label before `humanStatus()` is applied.
            Text(
                "${(focusRegime ?: "ukendt markedstype").humanStatus()} • $calibrationText$ensembleText",
                color = g82Muted,
                fontSize = 7.sp,
                lineHeight = 10.sp,
            )
            // The fingerprint line is skipped when the setup learning is null or has zero samples.
            focusSetupLearning?.takeIf { it.sampleCount > 0 }?.let { learning ->
                Text(
                    "Fingerprint: vundet ${"%.0f".format(learning.winRatePct)}% · snit ${if (learning.avgReturnPct >= 0.0) "+" else ""}${"%.3f".format(learning.avgReturnPct)}% · vægt ${if (learning.confidenceAdjustment >= 0) "+" else ""}${learning.confidenceAdjustment}",
                    color = g82Muted,
                    fontSize = 7.sp,
                    lineHeight = 10.sp,
                )
            }
            // The edge line shows only in `RAPID_AUTO` mode with a non-null edge. Its label reuses
            // the 3.0-sample cutoff from the calibration text.
            if (tradingState.executionMode == ExecutionMode.RAPID_AUTO && focusEdge != null) {
                val edgeLabel = if (focusCalibrationSamples >= 3.0) {
                    "Forventet fordel"
                } else {
                    "Foreløbig forventet fordel"
                }
                // Only edges strictly above 0.02 are mint. An edge of 0.02 exactly, or any
                // negative edge, is amber, while 0.025 is mint.
                Text(
                    "$edgeLabel efter handelsomkostninger: ${if (focusEdge >= 0) "+" else ""}${"%.3f".format(focusEdge)}%",
                    color = if (focusEdge > 0.02) g82Mint else g82Amber,
                    fontSize = 7.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
