/*
 * Draws one market row: the asset circle, the display name over the symbol, the mid price, the
 * change percent and a status label. A missing quote shows a dash in both the price and the change
 * cells. The caller supplies the status text and its color as a pair.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dk.belrabex.ai.data.MarketAsset
import dk.belrabex.ai.data.MarketQuote

import kotlin.Pair

@Composable
fun G82MarketRowContent(
    asset: MarketAsset,
    quote: MarketQuote?,
    status: Pair<String, Color>
) {
    Row(
        Modifier.padding(horizontal = 11.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AssetCircle(asset.symbol, 32)
        Spacer(Modifier.width(8.dp))
        // The three weighted cells split, in the ratio 1.2 : .65 : .45, the width left after the
        // padding, the circle, the 8dp spacer and the 58dp status cell, so the name column gets
        // 1.2/2.3, about 52%.
        Column(Modifier.weight(1.2f)) {
            Text(
                v18DisplayName(asset.symbol, asset.description),
                color = G82Text,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                asset.symbol,
                color = G82Muted,
                fontSize = 7.sp
            )
        }
        // One line only, so a long price cannot wrap and make this row taller than the others.
        Text(
            if (quote == null) "—" else formatMarketPrice(asset.symbol, quote.mid),
            modifier = Modifier.weight(.65f),
            color = G82Text,
            fontSize = 10.sp,
            maxLines = 1
        )
        // A null quote counts as 0.0 here, so its dash is drawn in mint. Exactly 0.0 also stays
        // mint, and only a negative change such as -1.5 turns red.
        Text(
            if (quote == null) "—" else formatPercent(quote.changePercent),
            modifier = Modifier.weight(.45f),
            color = if ((quote?.changePercent ?: 0.0) >= 0.0) G82Mint else G82Red,
            fontSize = 9.sp
        )
        // Fixed width and end alignment keep status labels lined up on the right edge across rows.
        Text(
            status.first,
            modifier = Modifier.width(58.dp),
            color = status.second,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End
        )
    }
}
