/*
 * Builds the AI analysis card as a lazy-list item. AnalysisCard wraps AnalysisCardContent in a
 * G82Card and adds a gap below it. The content shows the signal text in its tint, then three
 * outlook tiles fed from the market and swing analyses, each falling back to a dash while its
 * source is null.
 */
package dk.belrabex.ai.ui

import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import dk.belrabex.ai.data.MarketAnalysis
import dk.belrabex.ai.data.SwingAnalysis

@Composable
fun LazyItemScope.AnalysisCard(analysis: MarketAnalysis?, signalTint: Color, signalText: String, swing: SwingAnalysis?) {
    G82Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp), content = { AnalysisCardContent(analysis, signalTint, signalText, swing) })
    Spacer(Modifier.height(10.dp))
}

/** The signal, then the outlook for the next hour, the next hours and the next days. */
@Composable
fun ColumnScope.AnalysisCardContent(analysis: MarketAnalysis?, signalTint: Color, signalText: String, swing: SwingAnalysis?) {
    Text("AI signal", color = G82Muted, fontSize = 9.sp, fontWeight = FontWeight.Bold)
    SignalTextContent(signalText, signalTint)
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The probability is scaled to percent and truncated by toInt, so 0.678 shows as 67% op.
        // weight(1f) on every tile splits the row into equal thirds.
        OutlookTile("Næste time", analysis?.let { "${(it.upProbability * 100).toInt()}% op" } ?: "—", "model på 1H-historik", Modifier.weight(1f))
        // Score and confidence come from the same analysis, so a null analysis turns both lines
        // into placeholders at once.
        OutlookTile("1-4 timer", analysis?.let { "${it.score}/100" } ?: "—", analysis?.let { "confidence ${it.confidence}%" } ?: "venter", Modifier.weight(1f))
        // This tile depends only on swing, so it can fill in while the hourly analysis is still
        // null, or the other way round.
        OutlookTile("2-5 dage", swing?.let { actionText(it.action) } ?: "—", swing?.let { "confidence ${it.confidence}%" } ?: "venter", Modifier.weight(1f))
    }
}
