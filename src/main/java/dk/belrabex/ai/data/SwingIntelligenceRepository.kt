package dk.belrabex.ai.data

import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches daily candles, market news and economic calendar events and builds a
 * swing-trading decision model for each symbol.
 */
class SwingIntelligenceRepository {
    /**
     * News and calendar run alongside all candle fetches. A failing candle fetch makes the whole
     * call throw, while news and calendar fall back to empty lists.
     */
    suspend fun fetch(symbols: List<String>): SwingUiState = withContext(Dispatchers.IO) {
        val newsDeferred = async { fetchNews() }
        val eventsDeferred = async { fetchCalendar() }
        val candlesBySymbol = symbols.map { symbol ->
            async { symbol to fetchDaily(symbol) }
        }.awaitAll().toMap()
        val news = newsDeferred.await()
        val events = eventsDeferred.await()
        SwingUiState(
            analyses = candlesBySymbol.mapValues { (symbol, candles) ->
                analyze(symbol, candles, news, events)
            },
            false,
            updatedAt = System.currentTimeMillis()
        )
    }

    private fun getJson(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 8_000
        connection.readTimeout = 8_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "BelraBexAI/0.3")
        return try {
            val code = connection.responseCode
            // A status outside 2xx throws; the callers wrapped in runCatching turn that into an
            // empty list.
            if (code !in 200..299) error("HTTP $code")
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally { connection.disconnect() }
    }

    private fun fetchDaily(symbol: String): List<Candle> {
        val json = JSONObject(getJson("https://biquote.io/api/$symbol/ohlc?interval=1d&limit=260"))
        val array = json.optJSONArray("bars") ?: JSONArray()
        val candles = buildList {
            for (i in 0 until array.length()) {
                val bar = array.getJSONObject(i)
                add(Candle(
                    bar.optString("openTime"), bar.optDouble("open"), bar.optDouble("high"),
                    bar.optDouble("low"), bar.optDouble("close"),
                    bar.optDouble("tickVolume", bar.optDouble("volume", 0.0)),
                    bar.optBoolean("isOpen", false)
                ))
            }
        }
        // Sorted by the openTime string, which gives time order only if all stamps share one
        // sortable format.
        return candles.sortedBy { it.openTime }
    }

    private fun fetchNews(): List<MarketNews> = runCatching {
        val array = JSONArray(getJson("https://biquote.io/api/news/market?language=en&country=US&maxResults=40"))
        buildList {
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                add(MarketNews(item.optString("title"), item.optString("description"),
                    item.optString("publisher"), item.optString("publishedDate")))
            }
        }.filter { it.publishedDate.recent(days = 10) }
    }.getOrDefault(emptyList())

    private fun fetchCalendar(): List<EconomicEvent> = runCatching {
        val array = JSONArray(getJson("https://biquote.io/api/calendar/upcoming?limit=50&importance=high&countries=US,EU"))
        buildList {
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                add(EconomicEvent(item.optString("time"), item.optString("countryCode"), item.optString("currency"),
                    item.optString("name"), item.optString("importance"), item.nullableDouble("actual"),
                    item.nullableDouble("forecast"), item.nullableDouble("previous")))
            }
        }
    }.getOrDefault(emptyList())

    private fun analyze(symbol: String, source: List<Candle>, news: List<MarketNews>, events: List<EconomicEvent>): SwingAnalysis {
        // The bar that is still forming is dropped so indicators use only closed bars. If every
        // bar is flagged open, the full list is kept rather than working from nothing.
        val candles = source.filterNot { it.isOpen }.ifEmpty { source }
        val metrics = metrics(candles)
        val probability = modelProbability(candles, forwardBars = 3)
        val relevantNews = relevantNews(symbol, news)
        val newsBias = headlineBias(relevantNews)
        val relevantEvents = relevantEvents(symbol, events)
        val nextEvent = relevantEvents.firstOrNull()
        val eventInHours = nextEvent?.let { hoursUntil(it.time) }
        // Only events 0 to 48 hours ahead count. Past events, and times that fail to parse (null),
        // never cut confidence.
        val eventSoon = eventInHours != null && eventInHours in 0.0..48.0

        var score = 50.0
        score += if (metrics.ema20 > metrics.ema50) 11.0 else -11.0
        // ema200 of 0.0 marks the short-history fallback from metrics(), so the long-trend term is
        // skipped instead of penalised.
        score += if (metrics.ema50 > metrics.ema200 && metrics.ema200 > 0.0) 9.0 else if (metrics.ema200 > 0.0) -9.0 else 0.0
        score += if (metrics.macdHistogram > 0.0) 8.0 else -8.0
        score += (probability - 0.5) * 44.0
        score += newsBias * 7.0
        score += when {
            metrics.rsi14 in 52.0..68.0 -> 4.0
            metrics.rsi14 >= 76.0 -> -6.0
            metrics.rsi14 <= 28.0 -> 4.0
            else -> 0.0
        }
        // Example: 50 + 11 + 9 + 8 + (0.65 − 0.5) × 44 + 0 + 4 = 88.6, which truncates to 88.
        val finalScore = score.toInt().coerceIn(0, 100)
        // Example: score 88 and probability 0.65 give 38 × 1.45 + 0.15 × 80 + 26 = 93.1, which is
        // capped at 92.
        var confidence = (abs(finalScore - 50) * 1.45 + abs(probability - 0.5) * 80.0 + 26.0)
            .toInt().coerceIn(35, 92)
        if (eventSoon) confidence = (confidence - 8).coerceAtLeast(30)

        val action = when {
            finalScore >= 66 && probability >= 0.55 && confidence >= 55 -> SignalAction.BUY
            finalScore <= 34 && probability <= 0.45 && confidence >= 55 -> SignalAction.SELL
            else -> SignalAction.HOLD
        }

        val reasons = buildList {
            add(if (metrics.ema20 > metrics.ema50) "Daily trend: EMA20 above EMA50" else "Daily trend: EMA20 below EMA50")
            if (metrics.ema200 > 0) add(if (metrics.ema50 > metrics.ema200) "Long trend: EMA50 above EMA200" else "Long trend: EMA50 below EMA200")
            add("3-day model: ${"%.0f".format(probability * 100)}% probability price finishes higher")
            add("Daily RSI ${"%.1f".format(metrics.rsi14)} â€¢ ATR ${"%.2f".format(metrics.atrPct)}%")
            if (newsBias != 0.0) add("Relevant news flow leans ${if (newsBias > 0) "positive" else "negative"}")
        }
        val risks = buildList {
            if (eventSoon && nextEvent != null) add("High-impact ${nextEvent.currency} event within ${"%.0f".format(eventInHours)}h: ${nextEvent.name}")
            if (metrics.atrPct > 3.0) add("Daily volatility is elevated (${"%.2f".format(metrics.atrPct)}% ATR)")
            if (metrics.rsi14 >= 72.0) add("Daily RSI is stretched; pullback risk is elevated")
            if (metrics.rsi14 <= 30.0) add("Daily RSI is deeply oversold; reversal risk is elevated")
        }
        // Up to two headlines and two events; distinct() removes exact duplicates before the cap
        // of four.
        val catalysts = (relevantNews.take(2).map { it.title } + relevantEvents.take(2).map { "Upcoming: ${it.name}" }).distinct().take(4)

        return SwingAnalysis(symbol, action, finalScore, confidence, probability,
            reasons = reasons, risks = risks, catalysts = catalysts, updatedAt = System.currentTimeMillis())
    }

    private fun metrics(candles: List<Candle>): DailyMetrics {
        // Below 30 bars, neutral values are returned: zero EMAs and RSI 50. analyze's ema200 > 0
        // check relies on this.
        if (candles.size < 30) return DailyMetrics(0.0, 0.0, 0.0, 50.0, 0.0, 0.0)
        val closes = candles.map { it.close }
        val ema20 = ema(closes, 20)
        val ema50 = ema(closes, 50)
        // With fewer than 200 closes, a period of up to 100 is used instead, so "EMA200" is
        // approximate on short histories.
        val ema200 = if (closes.size >= 200) ema(closes, 200) else ema(closes, minOf(100, closes.size))
        val rsi = rsi(closes, 14)
        val ema12Series = emaSeries(closes, 12)
        val ema26Series = emaSeries(closes, 26)
        val macdSeries = closes.indices.map { ema12Series[it] - ema26Series[it] }
        val signal = if (macdSeries.isNotEmpty()) ema(macdSeries, 9) else 0.0
        val macdHist = (macdSeries.lastOrNull() ?: 0.0) - signal
        val latest = closes.last()
        val atrPct = atr(candles, 14).let { if (latest > 0) it / latest * 100.0 else 0.0 }
        return DailyMetrics(ema20, ema50, ema200, rsi, macdHist, atrPct)
    }

    /**
     * Walk-forward logistic model: each historical bar predicts whether price closes
     * higher [forwardBars] days later.
     */
    private fun modelProbability(candles: List<Candle>, forwardBars: Int): Double {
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

    private fun features(candles: List<Candle>): DoubleArray? {
        if (candles.size < 60) return null
        val closes = candles.map { it.close }
        val latest = closes.last()
        // The floor keeps every ATR divisor in features above zero on flat data, for example 0.01
        // on a price of 100. A zero close still gives a zero floor.
        val atr = atr(candles, 14).coerceAtLeast(latest * 0.0001)
        val ema20 = ema(closes, 20)
        val ema50 = ema(closes, 50)
        val rsi = rsi(closes, 14)
        val ema12 = emaSeries(closes, 12); val ema26 = emaSeries(closes, 26)
        val macd = ema12.zip(ema26) { fast, slow -> fast - slow }
        val macdHist = (macd.lastOrNull() ?: 0.0) - if (macd.isNotEmpty()) ema(macd, 9) else 0.0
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

    private fun ema(values: List<Double>, period: Int): Double {
        if (values.isEmpty()) return 0.0
        // The period is clamped to 1..size, so a short list is seeded with the average of all of
        // its values.
        val p = period.coerceAtMost(values.size).coerceAtLeast(1)
        val k = 2.0 / (p + 1.0)
        var result = values.take(p).average()
        values.drop(p).forEach { result = it * k + result * (1.0 - k) }
        return result
    }

    private fun emaSeries(values: List<Double>, period: Int): List<Double> {
        if (values.isEmpty()) return emptyList()
        val k = 2.0 / (period + 1.0)
        var ema = values.first()
        // Seeded with the first value rather than an SMA, so early entries lean heavily on the
        // opening bar.
        return values.mapIndexed { i, v -> ema = if (i == 0) v else v * k + ema * (1.0 - k); ema }
    }

    private fun rsi(closes: List<Double>, period: Int): Double {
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

    private fun atr(candles: List<Candle>, period: Int): Double {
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
    private fun sigmoid(value: Double): Double = when {
        value > 30.0 -> 1.0
        value < -30.0 -> 0.0
        else -> 1.0 / (1.0 + exp(-value))
    }

    private fun relevantNews(symbol: String, news: List<MarketNews>): List<MarketNews> {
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

    private fun relevantEvents(symbol: String, events: List<EconomicEvent>): List<EconomicEvent> {
        val currency = when (symbol) {
            "EURUSD" -> events.filter { it.currency == "USD" || it.currency == "EUR" }
            "UKOIL" -> events.filter { it.currency == "USD" || it.name.contains("oil", true) || it.name.contains("crude", true) }
            else -> events.filter { it.currency == "USD" }
        }
        // Unparseable times sort as null, which comes first, so such an event can become nextEvent
        // with no usable hours.
        return currency.sortedBy { runCatching { Instant.parse(it.time) }.getOrNull() }
    }

    private fun headlineBias(news: List<MarketNews>): Double {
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

    private fun JSONObject.nullableDouble(key: String): Double? =
        if (!has(key) || isNull(key)) null else optDouble(key).takeIf { !it.isNaN() }

    private fun hoursUntil(time: String): Double? = runCatching {
        Duration.between(Instant.now(), Instant.parse(time)).toMinutes() / 60.0
    }.getOrNull()

    private fun String.recent(days: Long): Boolean = runCatching {
        val age = Duration.between(Instant.parse(this), Instant.now())
        // Future-dated items are excluded, and toDays truncates, so an age of up to 10 days 23
        // hours still passes.
        !age.isNegative && age.toDays() <= days
    }.getOrDefault(false)
}
