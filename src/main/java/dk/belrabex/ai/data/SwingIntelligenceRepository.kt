/*
 * Builds swing-trading analyses for each symbol from daily candles, shared market news and
 * economic events. fetch loads the news, the calendar and 260 daily candles per symbol at the same
 * time on the IO dispatcher. It then passes each symbol's candles, with the shared news and
 * events, to analyze. analyze combines the indicators from metrics, a three-bar probability, the
 * headline bias and event timing into a 0–100 score, a confidence value, a BUY/SELL/HOLD action
 * and text reasons, risks and catalysts.
 */
package dk.belrabex.ai.data

import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

/**
 * Fetches daily candles, market news and economic calendar events and builds a
 * swing-trading decision model for each symbol.
 */
class SwingIntelligenceRepository {
    suspend fun fetch(symbols: List<String>): SwingUiState = withContext(Dispatchers.IO) {
        val newsDeferred = async { fetchNews() }
        val eventsDeferred = async { fetchCalendar() }
        // Candle requests run in parallel, and toMap keeps one entry per symbol, so a repeated
        // symbol yields a single analysis.
        val candlesBySymbol = symbols.map { symbol ->
            async { symbol to fetchCandles(symbol, "1d", 260) }
        }.awaitAll().toMap()
        val news = newsDeferred.await()
        val events = eventsDeferred.await()
        SwingUiState(
            analyses = candlesBySymbol.mapValues { (symbol, candles) ->
                analyze(symbol, candles, news, events)
            },
            refreshing = false,
            lastRefreshMillis = System.currentTimeMillis()
        )
    }

    private fun analyze(symbol: String, source: List<Candle>, news: List<MarketNews>, events: List<EconomicEvent>): SwingAnalysis {
        // Drops still-forming candles so the indicators use completed days, but falls back to the
        // raw list if every candle is open.
        val candles = source.filterNot { it.isOpen }.ifEmpty { source }
        val metrics = metrics(candles)
        val probability = modelProbability(candles, forwardBars = 3)
        val relevantNews = relevantNews(symbol, news)
        val newsBias = headlineBias(relevantNews)
        val relevantEvents = relevantEvents(symbol, events)
        val nextEvent = relevantEvents.firstOrNull()
        val eventInHours = nextEvent?.let { hoursUntil(it.time) }
        // Only the first relevant event is checked; one already past (negative hours) or more than
        // 48 hours away does not count as soon.
        val eventSoon = eventInHours != null && eventInHours in 0.0..48.0

        // Example: EMAs stacked upward, positive MACD, probability 0.6, no news bias and RSI 60
        // give 50+11+9+8+4.4+4 = 86.4, so the final score is 86.
        var score = 50.0
        score += if (metrics.ema20 > metrics.ema50) 11.0 else -11.0
        // An EMA200 of zero, as returned for short histories, adds nothing here.
        score += if (metrics.ema50 > metrics.ema200 && metrics.ema200 > 0.0) 9.0 else if (metrics.ema200 > 0.0) -9.0 else 0.0
        score += if (metrics.macdHistogram > 0.0) 8.0 else -8.0
        score += (probability - 0.5) * 44.0
        score += newsBias * 7.0
        score += when {
            metrics.rsi14 in 52.0..68.0 -> 4.0
            metrics.rsi14 >= 76.0 -> -6.0
            // Deeply oversold RSI also adds 4, the same as the 52–68 band.
            metrics.rsi14 <= 28.0 -> 4.0
            else -> 0.0
        }
        val finalScore = score.toInt().coerceIn(0, 100)
        // For the example above, |86−50|×1.45 = 52.2, plus 0.1×80 = 8, plus 26 gives 86, inside
        // the 35–92 clamp.
        var confidence = (abs(finalScore - 50) * 1.45 + abs(probability - 0.5) * 80.0 + 26.0)
            .toInt().coerceIn(35, 92)
        // A nearby event can push confidence below the 35 floor, down to 30.
        if (eventSoon) confidence = (confidence - 8).coerceAtLeast(30)

        val action = when {
            // All three thresholds must hold; the example (score 86, probability 0.6, confidence
            // 86) becomes BUY.
            finalScore >= 66 && probability >= 0.55 && confidence >= 55 -> SignalAction.BUY
            finalScore <= 34 && probability <= 0.45 && confidence >= 55 -> SignalAction.SELL
            else -> SignalAction.HOLD
        }

        val reasons = buildList {
            add(if (metrics.ema20 > metrics.ema50) "Daily trend: EMA20 above EMA50" else "Daily trend: EMA20 below EMA50")
            if (metrics.ema200 > 0) add(if (metrics.ema50 > metrics.ema200) "Long trend: EMA50 above EMA200" else "Long trend: EMA50 below EMA200")
            add("3-day model: ${"%.0f".format(probability * 100)}% probability price finishes higher")
            add("Daily RSI ${"%.1f".format(metrics.rsi14)} • ATR ${"%.2f".format(metrics.atrPct)}%")
            if (newsBias != 0.0) add("Relevant news flow leans ${if (newsBias > 0) "positive" else "negative"}")
        }
        val risks = buildList {
            if (eventSoon) add("High-impact ${nextEvent.currency} event within ${"%.0f".format(eventInHours)}h: ${nextEvent.name}")
            if (metrics.atrPct > 3.0) add("Daily volatility is elevated (${"%.2f".format(metrics.atrPct)}% ATR)")
            if (metrics.rsi14 >= 72.0) add("Daily RSI is stretched; pullback risk is elevated")
            if (metrics.rsi14 <= 30.0) add("Daily RSI is deeply oversold; reversal risk is elevated")
        }
        // Takes at most two news titles and two upcoming events, removes duplicates and caps the
        // list at four.
        val catalysts = (relevantNews.take(2).map { it.title } + relevantEvents.take(2).map { "Upcoming: ${it.name}" }).distinct().take(4)

        return SwingAnalysis(symbol, action, finalScore, confidence, probability,
            reasons = reasons, risks = risks, catalysts = catalysts, generatedAt = System.currentTimeMillis())
    }

    private fun metrics(candles: List<Candle>): DailyMetrics {
        // With fewer than 30 candles this returns neutral values: zero EMAs and MACD, and RSI 50.
        // analyze then scores trend −11 and MACD −8 and skips the EMA200 term.
        if (candles.size < 30) return DailyMetrics(0.0, 0.0, 0.0, 50.0, 0.0, 0.0)
        val closes = candles.map { it.close }
        val ema20 = ema(closes, 20)
        val ema50 = ema(closes, 50)
        // With fewer than 200 closes, the long average uses a shorter period of at most 100
        // closes.
        val ema200 = if (closes.size >= 200) ema(closes, 200) else ema(closes, minOf(100, closes.size))
        val rsi = rsi(closes, 14)
        val macdHist = macdHistogram(closes)
        val latest = closes.last()
        // ATR is expressed as a percent of the latest close; a non-positive close gives 0.
        val atrPct = atr(candles, 14).let { if (latest > 0) it / latest * 100.0 else 0.0 }
        return DailyMetrics(ema20, ema50, ema200, rsi, macdHist, atrPct)
    }
}
