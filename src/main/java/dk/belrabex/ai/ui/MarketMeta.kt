/*
 * Holds display fields for one market entry, including symbol forms, signal, confidence and icon
 * colour.
 */
package dk.belrabex.ai.ui

import androidx.compose.ui.graphics.Color

internal data class MarketMeta(
    val name: String,
    val symbol: String,
    val displaySymbol: String,
    val signal: String,
    val confidence: Int,
    val icon: String,
    val iconColor: Color,
)
