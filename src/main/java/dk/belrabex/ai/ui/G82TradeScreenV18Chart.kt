/*
 * Shows a chart block with a line chart of the given candles, then a row of timeframe tabs below
 * it. While the candle list is empty, a centred spinner stands in for the chart. The tabs both
 * read and write the caller's timeframe MutableState, so tapping one updates that shared value and
 * recomposes this block with the new tab highlighted.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dk.belrabex.ai.data.Candle
import dk.belrabex.ai.data.MarketQuote

/**
 * When quote is null, the chart receives a null mid price.
 */
@Composable
fun G82TradeScreenV18Chart(
    candles: List<Candle>,
    quote: MarketQuote?,
    symbol: String,
    timeframe: MutableState<String>,
) {
    Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The spinner box uses the same 260 dp height as the chart, so the tab row
                    // keeps its position when the first candles arrive.
                    if (candles.isNotEmpty()) {
                        V18LineChart(candles, quote?.mid, symbol, Modifier.fillMaxWidth().height(260.dp))
                    } else {
                        Box(Modifier.fillMaxWidth().height(260.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = G82Mint)
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                        // Timeframe keys paired with the label shown on each tab
                        listOf("1H" to "1T", "4H" to "4T", "1D" to "1D", "1W" to "1U", "1M" to "1M").forEach { (key, label) ->
                            val selected = key == timeframe.value
                            // Each of the five tabs gets weight 1f, an equal fifth of the row
                            // width. Selection compares the stored key, not the label, so a
                            // timeframe value of "4H" highlights the tab labelled "4T". A value
                            // matching no key highlights none.
                            Surface(
                                modifier = Modifier.weight(1f).clickable { timeframe.value = key },
                                shape = RoundedCornerShape(12.dp), color = if (selected) G82Mint.copy(alpha = .16f) else G82Panel2, border = BorderStroke(1.dp, if (selected) G82Mint else G82Line)
                            ) { G82TradeScreenV18TabLabel(selected, label) }
                        }
                    }
                }
}
