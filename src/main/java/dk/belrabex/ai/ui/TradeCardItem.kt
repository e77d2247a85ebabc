/*
 * Emits the trade screen's market-data card as a lazy-list item. It passes quote, symbol, asset
 * and the positive flag unchanged to G82CardContent inside a G82Card.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dk.belrabex.ai.data.MarketAsset
import dk.belrabex.ai.data.MarketQuote

/** Market-data card for the selected symbol, followed by a spacer. */
@Composable
fun LazyItemScope.TradeCardItem(
    quote: MarketQuote?,
    symbol: String,
    asset: MarketAsset?,
    positive: Boolean,
) {
    // The padding is applied outside the card, so the card sits 16dp in from each list edge.
    G82Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        G82CardContent(quote, symbol, asset, positive)
    }
    Spacer(Modifier.height(10.dp))
}
