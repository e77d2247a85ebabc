/*
 * Acts as a no-argument callback that forwards one asset's symbol to two handlers.
 */
package dk.belrabex.ai.ui

import dk.belrabex.ai.data.MarketAsset

internal class G82AssetActions(
    private val onWatch: (String) -> Unit,
    private val asset: MarketAsset,
    private val onOpenTrade: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Watch always runs before the trade is opened.
        onWatch(asset.symbol)
        onOpenTrade(asset.symbol)
    }
}
