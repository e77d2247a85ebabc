package dk.belrabex.ai.data

import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

/**
 * Fetches 1h, 4h and daily candles, market news and economic calendar events and builds a
 * short-term (1H/4H) quant analysis for each symbol.
 */
class IntelligenceRepository {
    /**
     * A failing candle fetch makes the whole call throw, while news and calendar fall back to
     * empty lists. The result carries a new lastRefreshMillis, which the trading sync is keyed on.
     */
    suspend fun fetch(symbols: List<String>): IntelligenceUiState = withContext(Dispatchers.IO) {
        val newsDeferred = async { fetchNews() }
        val eventsDeferred = async { fetchCalendar() }
        val bundles = symbols.map { symbol ->
            async {
                symbol to OhlcBundle(
                    fetchCandles(symbol, "1h", 300),
                    fetchCandles(symbol, "4h", 300),
                    fetchCandles(symbol, "1d", 260),
                )
            }
        }.awaitAll().toMap()
        val news = newsDeferred.await()
        val events = eventsDeferred.await()
        IntelligenceUiState(
            analyses = bundles.mapValues { (symbol, bundle) -> analyze(symbol, bundle, news, events) },
            upcomingEvents = events,
            news = news,
            lastRefreshMillis = System.currentTimeMillis(),
            isLoading = false,
            error = null,
        )
    }

    private fun analyze(symbol: String, bundle: OhlcBundle, news: List<MarketNews>, events: List<EconomicEvent>): MarketAnalysis {
        // Indicators and the model use closed bars only; the charts keep the forming bar.
        val hourly = bundle.oneHour.filterNot { it.isOpen }.ifEmpty { bundle.oneHour }
        val fourHourly = bundle.fourHour.filterNot { it.isOpen }.ifEmpty { bundle.fourHour }
        val oneHour = indicatorSet(hourly)
        val fourHour = indicatorSet(fourHourly)
        val probability = modelProbability(hourly, forwardBars = 1)
        val relevantNews = relevantNews(symbol, news)
        val newsBias = headlineBias(relevantNews)
        val relevantEvents = relevantEvents(symbol, events)
        val nextEvent = relevantEvents.firstOrNull()
        val eventInHours = nextEvent?.let { hoursUntil(it.time) }
        val eventSoon = eventInHours != null && eventInHours in 0.0..12.0

        val hourUp = oneHour.ema20 > oneHour.ema50
        val fourHourUp = fourHour.ema20 > fourHour.ema50
        var score = 50.0
        score += if (hourUp) 9.0 else -9.0
        score += if (fourHourUp) 11.0 else -11.0
        // A strong trend (ADX 25+) on 4H adds weight in its direction.
        if (fourHour.adx14 >= 25.0) score += if (fourHourUp) 4.0 else -4.0
        score += if (oneHour.macdHistogram > 0.0) 6.0 else -6.0
        score += (probability - 0.5) * 40.0
        score += newsBias * 6.0
        score += when {
            oneHour.rsi14 >= 78.0 -> -7.0
            oneHour.rsi14 <= 22.0 -> 5.0
            oneHour.rsi14 in 52.0..68.0 -> 3.0
            else -> 0.0
        }
        val finalScore = score.toInt().coerceIn(0, 100)
        var confidence = (abs(finalScore - 50) * 1.4 + abs(probability - 0.5) * 80.0 + 28.0).toInt().coerceIn(35, 92)
        if (eventSoon) confidence = (confidence - 8).coerceAtLeast(30)

        val action = when {
            finalScore >= 64 && probability >= 0.53 && confidence >= 55 -> SignalAction.BUY
            finalScore <= 36 && probability <= 0.47 && confidence >= 55 -> SignalAction.SELL
            else -> SignalAction.HOLD
        }

        val reasons = buildList {
            add("1H trend: EMA20 is ${if (hourUp) "above" else "below"} EMA50")
            add("4H trend: ${if (fourHourUp) "bullish, EMA20 above EMA50" else "bearish, EMA20 below EMA50"}")
            add("RSI(14) ${fmt(oneHour.rsi14, 1)}")
            add("ADX ${fmt(oneHour.adx14, 1)} on 1H")
            add("MACD histogram ${if (oneHour.macdHistogram > 0.0) "positive" else "negative"}")
            add("Pattern model: ${fmt(probability * 100.0, 0)}% chance the next 1H candle closes higher")
            if (newsBias != 0.0) add("Relevant headlines lean ${if (newsBias > 0) "positive" else "negative"}")
            if (action == SignalAction.HOLD) add("no high-confidence edge")
        }
        val risks = buildList {
            if (eventSoon) add("High-impact ${nextEvent.currency} event within ${fmt(eventInHours ?: 0.0, 0)}h: ${nextEvent.name}")
            if (oneHour.atrPct > 1.5) add("1H volatility is elevated (${fmt(oneHour.atrPct, 2)}% ATR)")
            if (oneHour.rsi14 >= 72.0) add("1H RSI is stretched; pullback risk is elevated")
            if (oneHour.rsi14 <= 30.0) add("1H RSI is deeply oversold; reversal risk is elevated")
            if (fourHour.adx14 < 18.0) add("Weak 4H trend (ADX ${fmt(fourHour.adx14, 1)}); signals may chop")
        }
        val catalysts = (relevantNews.take(2).map { it.title } + relevantEvents.take(2).map { "Upcoming: ${it.name}" }).distinct().take(4)

        return MarketAnalysis(
            symbol = symbol,
            action = action,
            score = finalScore,
            confidence = confidence,
            upProbability = probability,
            horizon = "1-4 hours",
            oneHour = oneHour,
            fourHour = fourHour,
            reasons = reasons,
            risks = risks,
            catalysts = catalysts,
            candles = bundle.oneHour,
            generatedAt = System.currentTimeMillis(),
            fourHourCandles = bundle.fourHour,
            dailyCandles = bundle.oneDay,
        )
    }
}
