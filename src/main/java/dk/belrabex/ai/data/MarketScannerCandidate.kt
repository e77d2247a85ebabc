/*
 * Holds one symbol's scan result: its price, daily change, score and scan time.
 */
package dk.belrabex.ai.data

data class MarketScannerCandidate(
    val symbol: String,
    val description: String,
    val type: String,
    val price: Double,
    val changePercent: Double,
    val score: Int,
    val scannedAt: Long
)
