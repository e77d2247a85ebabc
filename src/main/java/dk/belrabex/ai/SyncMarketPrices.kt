/*
 * Hands the latest market quotes to the trading view model.
 */
package dk.belrabex.ai

import androidx.compose.runtime.State
import dk.belrabex.ai.data.MarketUiState
import dk.belrabex.ai.data.TradingViewModel

suspend fun syncMarketPrices(
    tradingViewModel: TradingViewModel,
    marketState: State<MarketUiState>
) {
    // Empty quotes are never sent on.
    if (marketState.value.quotes.isNotEmpty()) {
        tradingViewModel.onMarketUpdate(marketState.value.quotes)
    }
}
