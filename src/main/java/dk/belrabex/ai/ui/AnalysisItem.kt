/*
 * Shows a row of four indicator cards for one market analysis, choosing the four-hour or one-hour
 * indicator set from the shared timeframe state. AnalysisItem picks each reading's text and accent
 * color and hands them to AnalysisMetric, which draws them in a GlassCard; missing data shows a
 * dash.
 */
package dk.belrabex.ai.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dk.belrabex.ai.data.MarketAnalysis

@Composable
fun LazyItemScope.AnalysisItem(analysis: MarketAnalysis?, timeframe: MutableState<String>) {
    // Only "4h", in any letter case, selects fourHour; any other value falls back to oneHour.
    val ind = if (timeframe.value.equals("4h", ignoreCase = true)) analysis?.fourHour else analysis?.oneHour
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // A null set counts as RSI 50.0, so it stays green; 72.3 gives red and 28.0 gives amber,
        // with both bounds inclusive.
        AnalysisMetric("RSI (14)", ind?.let { "%.1f".format(it.rsi14) } ?: "—", Modifier.weight(1f), if ((ind?.rsi14 ?: 50.0) >= 70) red else if ((ind?.rsi14 ?: 50.0) <= 30) amber else green)
        // A histogram of exactly zero reads Bullish and shows green.
        AnalysisMetric("MACD", ind?.let { if (it.macdHistogram >= 0) "Bullish" else "Bearish" } ?: "—", Modifier.weight(1f), if ((ind?.macdHistogram ?: 0.0) >= 0) green else red)
        // A null ADX counts as 0.0, so the dash shows amber.
        AnalysisMetric("ADX", ind?.let { "%.1f".format(it.adx14) } ?: "—", Modifier.weight(1f), if ((ind?.adx14 ?: 0.0) >= 20) green else amber)
        // The doubled percent prints a literal percent sign, so 1.234 shows as 1.23%.
        AnalysisMetric("ATR", ind?.let { "%.2f%%".format(it.atrPct) } ?: "—", Modifier.weight(1f), textPrimary)
    }
    Spacer(Modifier.height(14.dp))
}

@Composable
fun AnalysisMetric(label: String, value: String, modifier: Modifier, accent: Color) {
    GlassCard(modifier = modifier, contentPadding = PaddingValues(9.dp)) {
        Text(label, color = textSecondary, fontSize = 8.sp)
        Spacer(Modifier.height(2.dp))
        Text(value, color = accent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
