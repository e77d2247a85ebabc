/*
 * Renders a full-width card titled "Market Status" with a row of three equal-width tiles for the
 * BTC, EUR and gold quotes the caller passes in. Each tile's click calls onOpenTrade with that
 * tile's fixed symbol, so the caller decides what opening a trade does. A 12 dp spacer follows the
 * card.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dk.belrabex.ai.data.MarketQuote

@Composable
fun MarketStatusItem(
    btc: MarketQuote,
    eur: MarketQuote,
    gold: MarketQuote,
    onOpenTrade: (String) -> Unit,
) {
    G82Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        G82SectionTitle("Market Status", "View All")
        Text("Live market data", fontSize = 9.sp, color = G82Muted)
        Spacer(Modifier.height(10.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Keyed on onOpenTrade, remember hands the tile the same lambda instance across
            // recompositions and rebuilds it only when a new callback arrives.
            val openBtc = remember(onOpenTrade) { { onOpenTrade("BTCUSD") } }
            MarketMiniTile("BTCUSD", btc, Modifier.weight(1f), Color(0xFFFF9B18), openBtc)
            val openEur = remember(onOpenTrade) { { onOpenTrade("EURUSD") } }
            MarketMiniTile("EURUSD", eur, Modifier.weight(1f), G82Blue, openEur)
            val openGold = remember(onOpenTrade) { { onOpenTrade("XAUUSD") } }
            MarketMiniTile("XAUUSD", gold, Modifier.weight(1f), G82Amber, openGold)
        }
    }
    Spacer(Modifier.height(12.dp))
}
