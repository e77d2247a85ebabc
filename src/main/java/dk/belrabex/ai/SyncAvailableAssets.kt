/*
 * Adds confident, actionable research ideas for tradable assets to the market, intelligence and
 * swing watchlists. It does nothing until research has a timestamp and the market has listed its
 * assets.
 */
package dk.belrabex.ai

import androidx.compose.runtime.State
import dk.belrabex.ai.data.GlobalResearchUiState
import dk.belrabex.ai.data.IntelligenceViewModel
import dk.belrabex.ai.data.MarketUiState
import dk.belrabex.ai.data.MarketViewModel
import dk.belrabex.ai.data.SwingViewModel

suspend fun syncAvailableAssets(
    globalResearchState: State<GlobalResearchUiState>,
    marketState: State<MarketUiState>,
    marketViewModel: MarketViewModel,
    intelligenceViewModel: IntelligenceViewModel,
    swingViewModel: SwingViewModel,
) {
    if (globalResearchState.value.generatedAt.isBlank()) {
        return
    }
    if (marketState.value.availableAssets.isEmpty()) {
        return
    }

    // Asset symbols are uppercased but idea symbols are matched exactly, so an idea whose symbol
    // is in lowercase is skipped.
    val tradable = marketState.value.availableAssets.map { asset ->
        asset.symbol.uppercase()
    }.toSet()
    // The filter runs before the cap, so up to 8 qualifying ideas are watched, in list order.
    globalResearchState.value.ideas
        .filter { it.confidence >= 70 && it.stance != "WAIT" && it.symbol in tradable }
        .take(8)
        .forEach { idea ->
            marketViewModel.watchSymbol(idea.symbol)
            intelligenceViewModel.watchSymbol(idea.symbol)
            swingViewModel.watchSymbol(idea.symbol)
        }
}
