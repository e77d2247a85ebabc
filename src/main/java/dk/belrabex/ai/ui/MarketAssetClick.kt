package dk.belrabex.ai.ui

import androidx.compose.runtime.MutableState

import dk.belrabex.ai.data.MarketAsset

class MarketAssetClick(
  private val asset: MarketAsset,
  private val onWatchSymbol: (String) -> Unit,
  private val symbolState: MutableState<String>,
  private val marketSearchState: MutableState<String>,
  private val showMarketPickerState: MutableState<Boolean>
) {
  /**
   * Sets the symbol and closes the picker before notifying the watcher, so the callback sees the
   * new state.
   */
  fun onClick() {
    symbolState.value = asset.symbol
    marketSearchState.value = ""
    showMarketPickerState.value = false
    onWatchSymbol(asset.symbol)
  }
}
