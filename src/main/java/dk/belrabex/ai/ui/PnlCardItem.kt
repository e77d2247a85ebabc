package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dk.belrabex.ai.data.TradingUiState

@Composable
private fun PnlCardItem(state: TradingUiState, equity: Double, pnl: Double, pnlPct: Double) {
    // 16dp horizontal inset applies to the card only; the spacer below stays full width.
    G82Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        PnlCardContent(state, equity, pnl, pnlPct)
    }
    Spacer(Modifier.height(12.dp))
}
