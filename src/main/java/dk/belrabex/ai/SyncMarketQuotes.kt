package dk.belrabex.ai

import androidx.compose.runtime.State
import dk.belrabex.ai.data.MarketUiState
import dk.belrabex.ai.data.TradingViewModel

/**
 * Forwards quotes only when the list is non-empty, so an empty market state never clears the
 * trading side's quotes.
 */
suspend fun syncMarketPrices(
    tradingViewModel: TradingViewModel,
    marketStateDelegate: State<MarketUiState>
) {
    if (marketState(marketStateDelegate).quotes.isNotEmpty()) {
        tradingViewModel.onMarketUpdate(marketState(marketStateDelegate).quotes)
    }
}
