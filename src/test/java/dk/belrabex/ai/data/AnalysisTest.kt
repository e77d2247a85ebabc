/*
 * Exercises the analysis layer at three levels: the quant and swing view models against the shared
 * market stub, the pure indicator and news helpers on hand-built inputs, and the swing repository
 * against a throwaway stub whose routes the test rewrites between fetches. The view-model tests
 * poll with waitFor, which idles the paused main looper while the requests run. Every test that
 * repoints g82.market.url restores it to the shared stub in a finally block, because the property
 * is global to the JVM and later tests read it.
 */
package dk.belrabex.ai.data

import com.sun.net.httpserver.HttpExchange
import dk.belrabex.ai.TestServers
import dk.belrabex.ai.waitFor
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class AnalysisTest {
    /**
     * The five symbols both view models analyse without being asked; the watch test adds one more
     * on top, which is why six analyses are expected later.
     */
    private val base = listOf("BTCUSD", "ETHUSD", "EURUSD", "XAUUSD", "UKOIL")

    /**
     * Builds candle i at i days after the epoch, so timestamps rise by one day per index and stay
     * in order.
     */
    private fun candle(i: Int, low: Double, high: Double, close: Double) =
        Candle(Instant.ofEpochSecond(86_400L * i).toString(), close, high, low, close, 1.0, false)

    @Test
    fun quantViewModelAnalysesBaseAndWatchedSymbolsAndKeepsThemOnError() {
        TestServers.market
        val viewModel = IntelligenceViewModel()
        waitFor { viewModel.state.value.analyses.keys.containsAll(base) }
        val state = viewModel.state.value
        assertTrue(state.lastRefreshMillis > 0 && !state.isLoading && state.error == null)
        val btc = state.analyses.getValue("BTCUSD")
        // The daily series must hold exactly 260 bars, while the hourly and four-hour series only
        // need 120 or more.
        assertTrue(btc.candles.size >= 120 && btc.fourHourCandles.size >= 120 && btc.dailyCandles.size == 260)
        assertTrue(btc.oneHour.rsi14 in 0.0..100.0 && btc.fourHour.adx14 > 0.0 && btc.oneHour.atrPct > 0.0)
        assertTrue(btc.oneHour.support < btc.oneHour.resistance && btc.upProbability in 0.05..0.95)
        assertTrue(btc.reasons.any { Regex("""^RSI\(14\) \d+\.\d$""").matches(it) })
        assertTrue(btc.reasons.any { Regex("""^ADX \d+\.\d""").containsMatchIn(it) })
        assertTrue(state.upcomingEvents.isNotEmpty() && state.news.isNotEmpty())

        viewModel.watchSymbol("solusd")
        waitFor { "SOLUSD" in viewModel.state.value.analyses }

        // Points the feed at a local port the stubs do not serve, so the next refresh fails; the
        // five base analyses plus SOLUSD must survive the failure, and loading must end.
        System.setProperty("g82.market.url", "http://127.0.0.1:9")
        try {
            viewModel.refreshNow()
            waitFor { viewModel.state.value.error != null }
            assertEquals(6, viewModel.state.value.analyses.size)
            assertTrue(!viewModel.state.value.isLoading)
        } finally {
            System.setProperty("g82.market.url", TestServers.market.baseUrl)
        }
    }

    @Test
    fun swingViewModelAnalysesTheBaseSymbols() {
        TestServers.market
        val viewModel = SwingViewModel()
        waitFor { viewModel.state.value.analyses.keys.containsAll(base) }
        val state = viewModel.state.value
        assertTrue(state.lastRefreshMillis > 0 && !state.refreshing)
        val gold = state.analyses.getValue("XAUUSD")
        // Gold's confidence must fall within 30..92 and come with at least four reasons.
        assertTrue(gold.generatedAt > 0 && gold.confidence in 30..92 && gold.reasons.size >= 4)
    }

    @Test
    fun indicatorsOnAHandMadeSeries() {
        // EMA of 1..5 with period 3 must land on exactly 4.0. RSI must be 100 for a series that
        // only rises, 50 for one whose gains and losses alternate evenly, and 50 for a two-value
        // series much shorter than the period.
        assertEquals(4.0, ema(listOf(1.0, 2.0, 3.0, 4.0, 5.0), 3), 1e-9)
        assertEquals(100.0, rsi((1..20).map { it.toDouble() }, 14), 1e-9)
        assertEquals(50.0, rsi((0..14).map { if (it % 2 == 0) 1.0 else 2.0 }, 14), 1e-9)
        assertEquals(50.0, rsi(listOf(1.0, 2.0), 14), 1e-9)

        // Forty candles with low 99, high 101 and close 100 give a true range of 2 on every bar,
        // so atrPct = 2 / 100 × 100 = 2.0; with no directional movement, ADX is 0.
        val flat = (0 until 40).map { candle(it, 99.0, 101.0, 100.0) }
        val flatSet = indicatorSet(flat)
        assertEquals(2.0, flatSet.atrPct, 1e-9)
        assertEquals(0.0, flatSet.adx14, 1e-9)

        // Each bar sits one point above the last, so all movement is upward and ADX reaches 100;
        // at 27 candles, one fewer than twice the period of 14, the expected ADX is 0.
        val rising = (0 until 40).map { candle(it, 100.0 + it, 102.0 + it, 101.0 + it) }
        assertEquals(100.0, adx(rising, 14), 1e-9)
        assertEquals(0.0, adx(rising.take(27), 14), 1e-9)

        // Prepends one candle with low 1 and high 500; the expected levels of 99 and 101 show that
        // these old extremes do not feed support or resistance.
        val withOldLow = listOf(candle(0, 1.0, 500.0, 100.0)) + flat
        val levels = indicatorSet(withOldLow)
        assertEquals(99.0, levels.support, 1e-9)
        assertEquals(101.0, levels.resistance, 1e-9)
    }

    @Test
    fun newsRelevanceAndHeadlineBias() {
        val news = listOf(
            MarketNews("Gold rally extends", "", "", ""),
            MarketNews("Oil slump deepens", "crude weak", "", ""),
            MarketNews("Quiet day", "nothing about metals", "", ""),
        )
        // XAUUSD keeps the gold headline but not the summary that mentions metals, UKOIL keeps the
        // oil headline, and AAPL matches nothing.
        assertEquals(listOf("Gold rally extends"), relevantNews("XAUUSD", news).map { it.title })
        assertEquals(listOf("Oil slump deepens"), relevantNews("UKOIL", news).map { it.title })
        assertTrue(relevantNews("AAPL", news).isEmpty())
        // One bullish gold headline scores +1.0, a headline and summary made of bearish words
        // score −1.5, and an empty list scores 0.
        assertEquals(1.0, headlineBias(relevantNews("XAUUSD", news)), 1e-9)
        assertEquals(-1.5, headlineBias(listOf(MarketNews("slump selloff weak", "bear", "", ""))), 1e-9)
        assertEquals(0.0, headlineBias(emptyList()), 1e-9)
    }

    @Test
    fun swingActionFollowsTheTrendAndAnEventSoonCutsConfidence() = runBlocking {
        // Builds a JSON body of 260 daily bars whose close follows the given function, with high
        // and low half a point either side.
        fun bars(close: (Int) -> Double) = (0 until 260).joinToString(",", "{\"bars\":[", "]}") {
            val c = close(it)
            """{"openTime":"${Instant.ofEpochSecond(86_400L * it)}","open":$c,"high":${c + 0.5},"low":${c - 0.5},"close":$c}"""
        }
        // Ten hours ahead, used later as the time of a high-importance USD event.
        val soon = Instant.now().plusSeconds(10 * 3600)
        val routes = mutableMapOf(
            "/api/UP/ohlc" to bars { 100.0 + it }, "/api/DOWN/ohlc" to bars { 400.0 - it },
            "/api/news/market" to "[]", "/api/calendar/upcoming" to "[]",
        )
        // Port 0 lets the stub take any free port; getValue makes the handler throw on a path the
        // routes map lacks.
        val server = object : StubServer(0) {
            override fun handle(exchange: HttpExchange) = 200 to routes.getValue(exchange.requestURI.path)
        }.start()
        System.setProperty("g82.market.url", server.baseUrl)
        try {
            // UP climbs from 100 to 359 and DOWN falls from 400 to 141 over the 260 bars, so the
            // expected actions follow the trend: BUY for UP and SELL for DOWN.
            val calm = SwingIntelligenceRepository().fetch(listOf("UP", "DOWN"))
            assertEquals(SignalAction.BUY, calm.analyses.getValue("UP").action)
            assertEquals(SignalAction.SELL, calm.analyses.getValue("DOWN").action)
            // A high-importance USD CPI event ten hours out must take exactly 8 points off UP's
            // calm confidence and show up both as a risk and as a catalyst.
            routes["/api/calendar/upcoming"] = """[{"time":"$soon","countryCode":"US","currency":"USD","name":"CPI","importance":"high"}]"""
            val eventful = SwingIntelligenceRepository().fetch(listOf("UP"))
            val up = eventful.analyses.getValue("UP")
            assertEquals(calm.analyses.getValue("UP").confidence - 8, up.confidence)
            assertNotNull(up.risks.firstOrNull { it.startsWith("High-impact USD event within") })
            assertTrue(up.catalysts.contains("Upcoming: CPI"))
        } finally {
            server.stop()
            System.setProperty("g82.market.url", TestServers.market.baseUrl)
        }
    }
}
