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

/**
 * One list row for the P&L summary: a full-width card with 16dp side insets, then 12dp of space
 * below it. The scope parameter is not read.
 */
private class PnlCardItem(
    private val totalPnl: Double,
    private val equity: Double,
    private val totalPct: Double,
    private val tradingState: TradingUiState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        G82Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        ) { PnlCardContent(totalPnl, equity, totalPct, tradingState) }
        Spacer(Modifier.height(12.dp))
    }
}
