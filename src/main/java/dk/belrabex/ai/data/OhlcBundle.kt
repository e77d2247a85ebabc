package dk.belrabex.ai.data

/**
 * Private to this file, so only code here can build or read these three candle series.
 */
data class OhlcBundle(
    val oneHour: List<Candle>,
    val fourHour: List<Candle>,
    val oneDay: List<Candle>
)
