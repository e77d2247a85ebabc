package dk.belrabex.ai

import androidx.compose.runtime.State
import dk.belrabex.ai.data.GlobalResearchUiState
import dk.belrabex.ai.data.SwingUiState
import dk.belrabex.ai.data.TradingViewModel

/**
 * Unlike the other syncs this always forwards, passing swing analyses and the whole global
 * research state even when both are empty.
 */
suspend fun syncSwingAndResearch(
    tradingViewModel: TradingViewModel,
    swingStateDelegate: State<SwingUiState>,
    globalResearchStateDelegate: State<GlobalResearchUiState>,
) {
    tradingViewModel.onContextUpdate(
        swingState(swingStateDelegate).analyses,
        globalResearchState(globalResearchStateDelegate),
    )
}
