/*
 * Chooses scanner candidates and gives the same symbol list to both the intelligence and swing
 * view models.
 */
package dk.belrabex.ai

import androidx.compose.runtime.State
import dk.belrabex.ai.data.IntelligenceViewModel
import dk.belrabex.ai.data.MarketUiState
import dk.belrabex.ai.data.SwingViewModel

suspend fun syncScanner(
    marketState: State<MarketUiState>,
    intelligenceViewModel: IntelligenceViewModel,
    swingViewModel: SwingViewModel,
) {
    // Scores below 55 are dropped before the cap of 12, so 15 passing out of 20 yields the first
    // 12 passing, in list order. An empty list is still sent.
    val candidates = marketState.value.scannerCandidates
        .filter { it.score >= 55 }
        .take(12)
        .map { it.symbol }
    intelligenceViewModel.setScannerSymbols(candidates)
    swingViewModel.setScannerSymbols(candidates)
}
