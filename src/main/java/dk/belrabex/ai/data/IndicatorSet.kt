package dk.belrabex.ai.data

/**
 * Indicators of one timeframe; atrPct is the ATR in percent of the last close, support and
 * resistance are price levels.
 */
data class IndicatorSet(
    val ema20: Double,
    val ema50: Double,
    val rsi14: Double,
    val adx14: Double,
    val atrPct: Double,
    val macdHistogram: Double,
    val support: Double,
    val resistance: Double,
)
