/*
 * Provides two PnlCardItem overloads that both wrap PnlCardContent in a full-width card padded 16
 * dp horizontally, with a 12 dp gap below it.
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

import dk.belrabex.ai.data.TradingUiState

@Composable
fun PnlCardItem(state: TradingUiState, equity: Double, pnl: Double, pnlPct: Double) {
    G82Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        PnlCardContent(state, equity, pnl, pnlPct)
    }
    Spacer(Modifier.height(12.dp))
}

/**
 * Declared on LazyItemScope, so it can only be called inside a lazy list item. It takes its
 * numbers in a different order from the overload above and passes them to PnlCardContent in that
 * order.
 */
@Composable
fun LazyItemScope.PnlCardItem(
    totalPnl: Double,
    equity: Double,
    totalPct: Double,
    tradingState: TradingUiState,
) {
    run {
        G82Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        ) { PnlCardContent(totalPnl, equity, totalPct, tradingState) }
        Spacer(Modifier.height(12.dp))
    }
}
