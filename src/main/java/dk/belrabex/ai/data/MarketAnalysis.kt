/*
 * Holds one symbol's signal result: an action with score, confidence and up-probability, indicator
 * sets for 1H and 4H, text lists of reasons, risks and catalysts, and candle series.
 */
package dk.belrabex.ai.data

data class MarketAnalysis(
    val symbol: String,
    val action: SignalAction,
    val score: Int,
    val confidence: Int,
    val upProbability: Double,
    val horizon: String,
    val oneHour: IndicatorSet,
    val fourHour: IndicatorSet,
    val reasons: List<String>,
    val risks: List<String>,
    val catalysts: List<String>,
    val candles: List<Candle>,
    val generatedAt: Long,
    // Higher-timeframe candles (4H and daily).
    val fourHourCandles: List<Candle> = emptyList(),
    val dailyCandles: List<Candle> = emptyList(),
)
