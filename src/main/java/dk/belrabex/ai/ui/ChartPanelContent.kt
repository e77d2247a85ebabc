/*
 * Lays out a market chart panel from data the caller already holds: a status row, an optional
 * price row, and either a candle chart or a loading placeholder. Nothing is fetched or stored
 * here. Each branch is chosen from the quote, the candle list and the market flag at composition
 * time, so a new value only shows up when the caller recomposes with it.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dk.belrabex.ai.data.Candle
import dk.belrabex.ai.data.MarketQuote

/**
 * The chart panel's body: status line, bid/ask row and chart. The timeframe is read through its
 * MutableState, so a change of timeframe redraws the label.
 */
@Composable
fun ChartPanelContent(
    quote: MarketQuote?,
    chartCandles: List<Candle>,
    symbol: String,
    marketOpen: Boolean,
    timeframe: MutableState<String>,
) {
    run {
        Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 9.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dot goes mint only when a quote exists and is not stale; a null quote or a
                // stale one gives red. It does not read marketOpen, so it can be red while the
                // label beside it says LIVE.
                Box(
                    modifier =
                        Modifier
                            .size(8.dp)
                            .background(
                                if (quote != null && !quote.stale) g82Mint else g82Red,
                                RoundedCornerShape(50),
                            ),
                )
                Spacer(Modifier.width(6.dp))
                // This label and its colour come only from marketOpen: true gives LIVE in mint,
                // false gives the other text in amber.
                Text(
                    if (marketOpen) "LIVE" else "PRIS IKKE FRISK",
                    color = if (marketOpen) g82Mint else g82Amber,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Black,
                )
                Spacer(Modifier.width(8.dp))
                // This text is fixed and does not come from any parameter.
                Text(
                    "opdateres ved nye priser · poll 1s",
                    color = g82Muted,
                    fontSize = 8.sp,
                )
                // The weighted spacer takes all the width left in the row, which pushes the
                // timeframe label to the right edge.
                Spacer(Modifier.weight(1f))
                Text(
                    "${timeframe.value} chart",
                    color = g82Muted,
                    fontSize = 8.sp,
                )
            }
            Spacer(Modifier.height(5.dp))
            // With no quote the whole price row is left out. The 5dp and 7dp spacers stay, so the
            // chart sits 12dp below the status row.
            if (quote != null) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Prices are formatted through formatMarketPrice with the symbol, so the
                    // display follows whatever that function does for each symbol.
                    Text(
                        "Bid ${formatMarketPrice(symbol, quote.bid)}",
                        color = g82Text,
                        fontSize = 8.sp,
                    )
                    Text(
                        "Ask ${formatMarketPrice(symbol, quote.ask)}",
                        color = g82Text,
                        fontSize = 8.sp,
                    )
                    // High and low use the muted colour, so they read as secondary to bid and ask.
                    Text(
                        "H ${formatMarketPrice(symbol, quote.high)}",
                        color = g82Muted,
                        fontSize = 8.sp,
                    )
                    Text(
                        "L ${formatMarketPrice(symbol, quote.low)}",
                        color = g82Muted,
                        fontSize = 8.sp,
                    )
                }
            }
            Spacer(Modifier.height(7.dp))
            if (chartCandles.isNotEmpty()) {
                // midPrice is null when there is no quote, and the chart still gets it as null.
                val midPrice = quote?.mid
                LiveCandleChart(
                    chartCandles,
                    midPrice,
                    symbol,
                    Modifier
                        .fillMaxWidth()
                        .height(300.dp),
                )
            } else {
                // The placeholder has the same full width and 300dp height as the chart, so the
                // panel keeps its size when candles first arrive.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(300.dp)
                        .background(g82Panel2, RoundedCornerShape(14.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = g82Mint,
                        strokeWidth = 2.dp,
                    )
                }
            }
        }
    }
}
