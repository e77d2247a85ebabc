/*
 * Renders one paper position as a lazy-list row with its current quote, reports taps by the
 * position's symbol, and adds a 6 dp gap below.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dk.belrabex.ai.data.MarketUiState
import dk.belrabex.ai.data.PaperPosition

@Composable
fun LazyItemScope.PositionItem(
    position: PaperPosition,
    marketState: MarketUiState,
    onOpenTrade: (String) -> Unit,
) {
    run {
        val quote = marketState.quotes[position.symbol]
        // Keyed on position and onOpenTrade, so the same click lambda is kept across
        // recompositions until either changes.
        val openTrade = remember(position, onOpenTrade) { { onOpenTrade(position.symbol) } }
        V18PositionRow(position = position, quote = quote, onClick = openTrade)
        Spacer(Modifier.height(6.dp))
    }
}
