/*
 * Mirrors the trading execution mode into research: RAPID_AUTO becomes "rapid" and every other
 * mode becomes "normal".
 */
package dk.belrabex.ai

import androidx.compose.runtime.State
import dk.belrabex.ai.data.ExecutionMode
import dk.belrabex.ai.data.GlobalResearchViewModel
import dk.belrabex.ai.data.TradingUiState

suspend fun syncExecutionMode(
    globalResearchViewModel: GlobalResearchViewModel,
    tradingState: State<TradingUiState>,
) {
    globalResearchViewModel.setAiMode(
        if (tradingState.value.executionMode == ExecutionMode.RAPID_AUTO) "rapid" else "normal"
    )
}
