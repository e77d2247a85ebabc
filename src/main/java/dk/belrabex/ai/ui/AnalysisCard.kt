package dk.belrabex.ai.ui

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

/**
 * Analysis card with the signal tint and text chosen by the caller; this function only lays them
 * out.
 */
@Composable
private fun LazyItemScope.AnalysisCard(analysis: MarketAnalysis, signalTint: Color, signalText: String, swing: SwingAnalysis) {
    G82Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp), content = { AnalysisCardContent(analysis, signalTint, signalText, swing) })
    // Spacing before the following list item.
    Spacer(Modifier.height(10.dp))
}
