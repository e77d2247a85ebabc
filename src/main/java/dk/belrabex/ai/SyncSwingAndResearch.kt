/*
 * Passes the swing analyses and the whole research state together to the trading view model in one
 * call.
 */
package dk.belrabex.ai

import androidx.compose.runtime.State
import dk.belrabex.ai.data.GlobalResearchUiState
import dk.belrabex.ai.data.SwingUiState
import dk.belrabex.ai.data.TradingViewModel

suspend fun syncSwingAndResearch(
    tradingViewModel: TradingViewModel,
    swingState: State<SwingUiState>,
    globalResearchState: State<GlobalResearchUiState>,
) {
    // There is no emptiness check here, so empty swing analyses are forwarded too.
    tradingViewModel.onContextUpdate(
        swingState.value.analyses,
        globalResearchState.value,
    )
}
