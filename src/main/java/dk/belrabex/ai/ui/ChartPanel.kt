/*
 * Places the chart as a lazy-list item. A full-width rounded panel surface with a 1 dp line border
 * holds ChartPanelContent, which receives every input unchanged, including the shared timeframe
 * state that TimeframeRow also writes.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dk.belrabex.ai.data.Candle
import dk.belrabex.ai.data.MarketQuote

@Composable
fun LazyItemScope.ChartPanel(quote: MarketQuote?, chartCandles: List<Candle>, symbol: String, marketOpen: Boolean, timeframe: MutableState<String>) {
    Surface(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp), RoundedCornerShape(14.dp), G82Panel, border = BorderStroke(1.dp, G82Line)
    ) { ChartPanelContent(quote, chartCandles, symbol, marketOpen, timeframe) }
    // The spacer sits outside the surface, so the gap to the next item is not painted with the
    // panel background.
    Spacer(Modifier.height(11.dp))
}
