/*
 * Hands the current intelligence analyses to the trading view model.
 */
package dk.belrabex.ai

import androidx.compose.runtime.State
import dk.belrabex.ai.data.IntelligenceUiState
import dk.belrabex.ai.data.TradingViewModel

suspend fun syncIntelligence(
    tradingViewModel: TradingViewModel,
    intelligenceState: State<IntelligenceUiState>
) {
    // An empty analyses list is never forwarded, so trading is not called until analyses exist.
    if (intelligenceState.value.analyses.isNotEmpty()) {
        tradingViewModel.onAnalysisUpdate(intelligenceState.value.analyses)
    }
}
