/*
 * Makes every symbol that has a trading position watched by the market, intelligence and swing
 * view models.
 */
package dk.belrabex.ai

import androidx.compose.runtime.State
import dk.belrabex.ai.data.IntelligenceViewModel
import dk.belrabex.ai.data.MarketViewModel
import dk.belrabex.ai.data.SwingViewModel
import dk.belrabex.ai.data.TradingUiState

suspend fun syncPositions(
    tradingState: State<TradingUiState>,
    marketViewModel: MarketViewModel,
    intelligenceViewModel: IntelligenceViewModel,
    swingViewModel: SwingViewModel,
) {
    // Each run calls watchSymbol again for every held symbol, with no check for symbols already
    // watched.
    tradingState.value.positions.keys.forEach { symbol ->
        marketViewModel.watchSymbol(symbol)
        intelligenceViewModel.watchSymbol(symbol)
        swingViewModel.watchSymbol(symbol)
    }
}
