package dk.belrabex.ai.data

import java.time.Instant
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max

// Indicators, the walk-forward model and the news and event filters shared by the quant and swing
// repositories.

/**
 * Walk-forward logistic model: each historical bar predicts whether price closes
 * higher [forwardBars] days later.
 */
internal fun modelProbability(candles: List<Candle>, forwardBars: Int): Double {
    if (candles.size < 100) return 0.5
    val samples = ArrayList<Pair<DoubleArray, Double>>()
    // Starts at 60 because features() returns null below 60 bars, and stops forwardBars short
    // so index + forwardBars stays in range.
    for (index in 60 until (candles.size - forwardBars)) {
        // Each sample sees only bars up to and including index, so no later price leaks into
        // its features.
        val features = features(candles.subList(0, index + 1)) ?: continue
        val target = if (candles[index + forwardBars].close > candles[index].close) 1.0 else 0.0
        samples.add(features to target)
    }
    // With too few samples the fit is unreliable, so the neutral 0.5 is returned; 0.5 leaves
    // the score and confidence terms at zero.
    if (samples.size < 35) return 0.5
    val weights = DoubleArray(7) // intercept + six normalized price-action features
    val learningRate = 0.04
    repeat(100) {
        val gradient = DoubleArray(weights.size)
        // Full-batch gradient descent: gradients are summed over every sample, then divided by
        // samples.size before each weight update.
        samples.forEach { (x, y) ->
            val prediction = sigmoid(weights[0] + x.indices.sumOf { weights[it + 1] * x[it] })
            val error = prediction - y
            gradient[0] += error
            x.indices.forEach { gradient[it + 1] += x[it] * error }
        }
        weights.indices.forEach {
            // L2 penalty of 0.002 per weight; the intercept at index 0 is left unpenalised so
            // the base rate can settle freely.
            val regularization = if (it == 0) 0.0 else weights[it] * 0.002
            weights[it] -= learningRate * (gradient[it] / samples.size + regularization)
        }
    }
    val current = features(candles) ?: return 0.5
    val linear = weights[0] + current.indices.sumOf { weights[it + 1] * current[it] }
    // Clamped to 0.05..0.95, so the probability term in analyze stays within about ±19.8 score
    // points (0.45 × 44).
    return sigmoid(linear).coerceIn(0.05, 0.95)
}

internal fun features(candles: List<Candle>): DoubleArray? {
    if (candles.size < 60) return null
    val closes = candles.map { it.close }
    val latest = closes.last()
    // The floor keeps every ATR divisor in features above zero on flat data, for example 0.01
    // on a price of 100. A zero close still gives a zero floor.
    val atr = atr(candles, 14).coerceAtLeast(latest * 0.0001)
    val ema20 = ema(closes, 20)
    val ema50 = ema(closes, 50)
    val rsi = rsi(closes, 14)
    val macdHist = macdHistogram(closes)
    // Needs at least 21 closes; the 60-bar guard above covers this.
    val momentum5 = latest - closes[closes.lastIndex - 5]
    val momentum20 = latest - closes[closes.lastIndex - 20]
    val recent = candles.takeLast(20)
    // The 20-bar range is at least one ATR, so position cannot divide by zero unless ATR is
    // also zero.
    val range = (recent.maxOf { it.high } - recent.minOf { it.low}).coerceAtLeast(atr)
    // Maps the close from 20-bar low to high onto -1..1; the clamp to ±1.5 only matters when
    // the range was widened to ATR.
    val position = ((latest - recent.minOf { it.low }) / range * 2.0 - 1.0).coerceIn(-1.5, 1.5)
    return doubleArrayOf(
        ((ema20 - ema50) / atr).coerceIn(-5.0, 5.0),
        ((rsi - 50.0) / 25.0).coerceIn(-2.0, 2.0),
        (macdHist / atr).coerceIn(-4.0, 4.0),
        (momentum5 / atr).coerceIn(-5.0, 5.0),
        (momentum20 / (atr * 3.0)).coerceIn(-5.0, 5.0),
        position
    )
}

internal fun ema(values: List<Double>, period: Int): Double {
    if (values.isEmpty()) return 0.0
    // The period is clamped to 1..size, so a short list is seeded with the average of all of
    // its values.
    val p = period.coerceAtMost(values.size).coerceAtLeast(1)
    val k = 2.0 / (p + 1.0)
    var result = values.take(p).average()
    values.drop(p).forEach { result = it * k + result * (1.0 - k) }
    return result
}

internal fun emaValues(values: List<Double>, period: Int): List<Double> {
    if (values.isEmpty()) return emptyList()
    val k = 2.0 / (period + 1.0)
    var ema = values.first()
    // Seeded with the first value rather than an SMA, so early entries lean heavily on the
    // opening bar.
    return values.mapIndexed { i, v -> ema = if (i == 0) v else v * k + ema * (1.0 - k); ema }
}

/** MACD(12, 26) less its 9-period signal line, at the last close; 0.0 without closes. */
internal fun macdHistogram(closes: List<Double>): Double {
    val ema12Series = emaValues(closes, 12)
    val ema26Series = emaValues(closes, 26)
    val macdSeries = closes.indices.map { ema12Series[it] - ema26Series[it] }
    val signal = if (macdSeries.isNotEmpty()) ema(macdSeries, 9) else 0.0
    return (macdSeries.lastOrNull() ?: 0.0) - signal
}

internal fun rsi(closes: List<Double>, period: Int): Double {
    // Wilder smoothing needs period + 1 closes; with fewer, the neutral 50 is returned.
    if (closes.size <= period) return 50.0
    val deltas = closes.zipWithNext { a, b -> b - a }
    var gain = deltas.take(period).sumOf { max(it, 0.0) } / period.toDouble()
    var loss = deltas.take(period).sumOf { max(-it, 0.0) } / period.toDouble()
    for (delta in deltas.drop(period)) {
        gain = ((period - 1) * gain + max(delta, 0.0)) / period
        loss = ((period - 1) * loss + max(-delta, 0.0)) / period
    }
    // With no losses at all, RSI is 100; this also avoids dividing by zero.
    if (loss == 0.0) return 100.0
    val rs = gain / loss
    return 100.0 - (100.0 / (1.0 + rs))
}

internal fun atr(candles: List<Candle>, period: Int): Double {
    if (candles.size < 2) return 0.0
    // candles[i] is the bar before candle, because the drop(1) list is shifted by one.
    val trueRanges = candles.drop(1).mapIndexed { i, candle ->
        val previousClose = candles[i].close
        max(candle.high - candle.low, max(abs(candle.high - previousClose), abs(candle.low - previousClose)))
    }
    return trueRanges.takeLast(minOf(period, trueRanges.size)).average()
}

/**
 * Saturates beyond ±30, where exp is negligible, so the output is exactly 0 or 1.
 */
internal fun sigmoid(value: Double): Double = when {
    value > 30.0 -> 1.0
    value < -30.0 -> 0.0
    else -> 1.0 / (1.0 + exp(-value))
}

internal fun relevantNews(symbol: String, news: List<MarketNews>): List<MarketNews> {
    val keywords = when (symbol) {
        "XAUUSD" -> listOf("gold", "fed", "dollar", "yield", "inflation", "war", "geopolit")
        "UKOIL" -> listOf("oil", "crude", "opec", "iran", "middle east", "eia", "inventory")
        "BTCUSD" -> listOf("bitcoin", "btc", "crypto", "fed", "inflation", "rates", "dollar", "etf")
        "ETHUSD" -> listOf("ethereum", "eth", "crypto", "fed", "inflation", "rates", "dollar")
        "EURUSD" -> listOf("euro", "ecb", "dollar", "fed", "inflation", "rates")
        else -> emptyList()
    }
    return news.filter { item ->
        keywords.any { word -> item.title.contains(word, true) || item.description.contains(word, true) }
    }.take(8)
}

internal fun relevantEvents(symbol: String, events: List<EconomicEvent>): List<EconomicEvent> {
    val matching = when (symbol) {
        "EURUSD" -> events.filter { it.currency == "USD" || it.currency == "EUR" }
        "UKOIL" -> events.filter { it.currency == "USD" || it.name.contains("oil", true) || it.name.contains("crude", true) }
        else -> events.filter { it.currency == "USD" }
    }
    // Unparseable times sort as null, which comes first, so such an event can become nextEvent
    // with no usable hours.
    return matching.sortedBy { runCatching { Instant.parse(it.time) }.getOrNull() }
}

internal fun headlineBias(news: List<MarketNews>): Double {
    if (news.isEmpty()) return 0.0
    val positive = listOf("rise", "rally", "surge", "gain", "bull", "cut", "easing", "inflow", "strong", "drop in inventories")
    val negative = listOf("fall", "slump", "drop", "selloff", "bear", "hike", "outflow", "weak", "recession", "higher inflation")
    val score = news.fold(0.0) { total, item ->
        val text = "${item.title} ${item.description}".lowercase()
        total + positive.count { text.contains(it) } - negative.count { text.contains(it) }
    }
    // Net keyword hits per item, clamped to ±1.5. Substring matching means "gain" also matches
    // "against".
    return (score / max(1.0, news.size.toDouble())).coerceIn(-1.5, 1.5)
}

/**
 * Wilder's ADX: smoothed directional movement over [period] bars; 0.0 below 2 × period bars.
 */
internal fun adx(candles: List<Candle>, period: Int): Double {
    if (candles.size < period * 2) return 0.0
    val trueRanges = ArrayList<Double>()
    val plusMoves = ArrayList<Double>()
    val minusMoves = ArrayList<Double>()
    for (i in 1 until candles.size) {
        val bar = candles[i]
        val previous = candles[i - 1]
        val up = bar.high - previous.high
        val down = previous.low - bar.low
        plusMoves += if (up > down && up > 0.0) up else 0.0
        minusMoves += if (down > up && down > 0.0) down else 0.0
        trueRanges += max(bar.high - bar.low, max(abs(bar.high - previous.close), abs(bar.low - previous.close)))
    }
    var trueRange = trueRanges.take(period).sum()
    var plus = plusMoves.take(period).sum()
    var minus = minusMoves.take(period).sum()
    fun dx(): Double {
        if (trueRange <= 0.0) return 0.0
        val plusDi = 100.0 * plus / trueRange
        val minusDi = 100.0 * minus / trueRange
        return if (plusDi + minusDi == 0.0) 0.0 else 100.0 * abs(plusDi - minusDi) / (plusDi + minusDi)
    }
    val dxValues = arrayListOf(dx())
    for (i in period until trueRanges.size) {
        trueRange = trueRange - trueRange / period + trueRanges[i]
        plus = plus - plus / period + plusMoves[i]
        minus = minus - minus / period + minusMoves[i]
        dxValues += dx()
    }
    var result = dxValues.take(period).average()
    dxValues.drop(period).forEach { result = (result * (period - 1) + it) / period }
    return result
}

/**
 * The indicators of one timeframe from its closed candles. Support and resistance are the lowest
 * low and the highest high of the last 20 bars.
 */
internal fun indicatorSet(candles: List<Candle>): IndicatorSet {
    val closes = candles.map { it.close }
    val latest = closes.lastOrNull() ?: 0.0
    val recent = candles.takeLast(20)
    return IndicatorSet(
        ema20 = ema(closes, 20),
        ema50 = ema(closes, 50),
        rsi14 = rsi(closes, 14),
        adx14 = adx(candles, 14),
        atrPct = if (latest > 0.0) atr(candles, 14) / latest * 100.0 else 0.0,
        macdHistogram = macdHistogram(closes),
        support = recent.minOfOrNull { it.low } ?: 0.0,
        resistance = recent.maxOfOrNull { it.high } ?: 0.0,
    )
}
