/*
 * Composes the trade screen's analysis panel for one symbol from a MarketAnalysis and an optional
 * SwingAnalysis. TradeScreenAnalysisContent shows a loading message until the analysis exists. It
 * then stacks the headline action and score, the probability lines, the swing card, capped reason,
 * risk and catalyst lists, and the one-hour price levels. SwingDetail draws the swing card and
 * receives the label and colour already derived from the swing action, so the card tint and text
 * agree. Prices are formatted with the symbol held in symbolState, which is read during
 * composition.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dk.belrabex.ai.data.MarketAnalysis
import dk.belrabex.ai.data.SwingAnalysis

/**
 * Renders the analysis and swing plan for one symbol into a column; either may be null while data
 * is still arriving.
 */
@Composable
fun ColumnScope.TradeScreenAnalysisContent(
    analysis: MarketAnalysis?,
    swing: SwingAnalysis?,
    symbolState: MutableState<String>
) {
        // A null analysis shows only this message, even if a swing plan has already arrived,
        // because the swing card sits inside the else branch.
        if (analysis == null) {
            Text("The analysis engine is loading real 1h and 4h candle history and training the on-device pattern model.", color = textSecondary, fontSize = 11.sp, lineHeight = 15.sp)
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(actionLabel(analysis.action), color = actionColor(analysis.action), fontSize = 23.sp, fontWeight = FontWeight.ExtraBold)
                // The weighted spacer takes all remaining row width, which pushes the score column
                // to the right edge.
                Spacer(Modifier.weight(1f))
                Column(horizontalAlignment = Alignment.End) {
                    Text("Signal score", color = textSecondary, fontSize = 9.sp)
                    Text("${analysis.score}/100", color = actionColor(analysis.action), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(5.dp))
            // The probability is a fraction scaled to a percent and rounded to no decimals, so
            // 0.634 becomes 63.4 and prints as 63.
            Text("ML probability next 1h candle closes higher: ${"%.0f".format(analysis.upProbability * 100)}%", color = textPrimary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            Text("Horizon ${analysis.horizon} \u2022 model refresh every 60 sec", color = textSecondary, fontSize = 9.sp)

            Spacer(Modifier.height(12.dp))
            // The card appears only when a swing plan exists. Its fill and border reuse the swing
            // action colour at 10% and 35% alpha, and the trailing spacer is skipped along with
            // it, so no empty gap remains.
            swing?.let { swingPlan ->
                val swingColor = actionColor(swingPlan.action)
                Surface(
                    shape = RoundedCornerShape(11.dp),
                    color = swingColor.copy(alpha = 0.10f),
                    border = BorderStroke(1.dp, swingColor.copy(alpha = 0.35f))
                ) {
                    SwingDetail(swingPlan, actionLabel(swingPlan.action), swingColor)
                }
                Spacer(Modifier.height(12.dp))
            }
            // The WHY header is always drawn, even when reasons is empty, and at most the first
            // five reasons follow. Risks and catalysts are capped at three and get a header only
            // when non-empty.
            Text("WHY", color = green, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold)
            analysis.reasons.take(5).forEach { BulletLine(it, textSecondary) }
            if (analysis.risks.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text("RISKS / WAIT CONDITIONS", color = amber, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold)
                analysis.risks.take(3).forEach { BulletLine(it, textSecondary) }
            }
            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = divider)
            Spacer(Modifier.height(10.dp))
            // All four levels come from the one-hour indicators. Reading symbolState.value here
            // subscribes this composable, so a symbol change recomposes these rows with the new
            // symbol passed to formatMarketPrice.
            analysis.oneHour.let { ind ->
                TradeLevel("Support", formatMarketPrice(symbolState.value, ind.support), green)
                TradeLevel("Resistance", formatMarketPrice(symbolState.value, ind.resistance), red)
                TradeLevel("EMA 20", formatMarketPrice(symbolState.value, ind.ema20), blue)
                TradeLevel("EMA 50", formatMarketPrice(symbolState.value, ind.ema50), amber)
            }
            if (analysis.catalysts.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text("CATALYSTS", color = textSecondary, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                analysis.catalysts.take(3).forEach {
                    BulletLine(
                        it,
                        textSecondary
                    )
                }
            }
        }
    }

/** The 2-5 day swing plan inside its tinted card: action, confidence, model probability and first reason. */
@Composable
fun SwingDetail(swingPlan: SwingAnalysis, label: String, color: Color) {
    Column(Modifier.fillMaxWidth().padding(10.dp)) {
        // Confidence is printed as given with a percent sign, so it is expected on a 0 to 100
        // scale. The probability on the next line, by contrast, is a fraction that is multiplied
        // by 100.
        Text("2\u20135d SWING \u2022 $label \u2022 ${swingPlan.confidence}%", color = color, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
        Text("Model up ${"%.0f".format(swingPlan.upProbability * 100)}% \u2022 ${swingPlan.horizon}", color = textPrimary, fontSize = 10.sp)
        // Only the first reason is shown. With an empty reasons list, the card ends after the
        // probability line.
        swingPlan.reasons.firstOrNull()?.let { Text(it, color = textSecondary, fontSize = 9.sp, lineHeight = 12.sp) }
    }
}
