package dk.belrabex.ai.data

/**
 * The 1h, 4h and daily candles fetched for one symbol, read by the quant analysis.
 */
data class OhlcBundle(
    val oneHour: List<Candle>,
    val fourHour: List<Candle>,
    val oneDay: List<Candle>
)
