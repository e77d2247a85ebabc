/*
 * Renders a market card's body inside the caller's Column: a header row with the avatar, symbol
 * and description on the left and price plus change on the right, then a small high/low line once
 * a quote exists. The quote may be null while loading, and each value falls back accordingly.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dk.belrabex.ai.data.MarketAsset
import dk.belrabex.ai.data.MarketQuote

/** Mini-row: avatar, symbol + fuldt navn, pris + ændring, samt høj/lav når der er en kurs. */
@Composable
fun ColumnScope.G82CardContent(quote: MarketQuote?, symbol: String, asset: MarketAsset?, positive: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        AssetCircle(symbol, 46)
        Spacer(Modifier.width(10.dp))
        // Weight 1f gives this column all leftover width, pushing the price column flush to the
        // right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(symbol, color = G82Text, fontSize = 16.sp, fontWeight = FontWeight.Black)
            // Falls back from the asset's description to the quote's, then to the bare symbol, so
            // the line is never empty.
            val desc = asset?.description ?: quote?.description ?: symbol
            Text(desc, color = G82Muted, fontSize = 9.sp, maxLines = 1)
        }
        Column(horizontalAlignment = Alignment.End) {
            // Without a quote the price is formatted from 0.0.
            Text(
                formatMarketPrice(symbol, quote?.mid ?: 0.0),
                color = G82Mint,
                fontSize = 19.sp,
                fontWeight = FontWeight.Black
            )
            // The colour follows the caller's positive flag, not changePercent, so it still
            // applies while "Connecting…" is shown.
            Text(
                if (quote == null) "Connecting…" else formatPercent(quote.changePercent),
                color = if (positive) G82Mint else G82Red,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
    // Emitted even without a quote, so the gap stays the same.
    Spacer(Modifier.height(10.dp))
    if (quote != null) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text("High ${formatMarketPrice(symbol, quote.high)}", color = G82Muted, fontSize = 8.sp)
            Spacer(Modifier.width(14.dp))
            Text("Low ${formatMarketPrice(symbol, quote.low)}", color = G82Muted, fontSize = 8.sp)
            // Absorbs the remaining width after the high and low labels.
            Spacer(Modifier.weight(1f))
        }
    }
}
