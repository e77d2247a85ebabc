/*
 * Checks the market repository and view model: asset listing and filtering, quote fetching, the
 * fresh-price rule applied before paper trades, and the scanner's scoring. Most tests stand up a
 * throwaway stub from a path-to-body map and point g82.market.url at it, then restore the shared
 * stub so other tests in the JVM see it again. The view-model tests poll with waitFor because
 * loading and scanning run in the background and report their progress through state.
 */
package dk.belrabex.ai.data

import com.sun.net.httpserver.HttpExchange
import dk.belrabex.ai.TestServers
import dk.belrabex.ai.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class MarketDataTest {
    /**
     * Answers each mapped path with status 200 and any other path with a 404 unknown_symbol error,
     * which lets a test make a single symbol fail.
     */
    private fun serve(routes: Map<String, String>) = object : StubServer(0) {
        override fun handle(exchange: HttpExchange): Pair<Int, String> =
            routes[exchange.requestURI.path]?.let { 200 to it } ?: error(404, "unknown_symbol", exchange.requestURI.path)
    }.start()

    /**
     * mid is the exact average of bid and ask and quoteAgeSeconds is 0, so only the given fields
     * differ between quotes.
     */
    private fun quoteJson(symbol: String, bid: Double, ask: Double, high: Double, low: Double, change: Double) =
        """{"symbol":"$symbol","bid":$bid,"ask":$ask,"mid":${(bid + ask) / 2},"high":$high,"low":$low,"dayDiffPercent":$change,"quoteAgeSeconds":0}"""

    @Test
    fun viewModelLoadsAssetsQuotesAndScansAgainstTheFeed() {
        TestServers.market
        val viewModel = MarketViewModel()
        waitFor { viewModel.state.value.quotes.keys.containsAll(listOf("BTCUSD", "ETHUSD", "EURUSD", "XAUUSD", "UKOIL")) }
        val firstRefresh = viewModel.state.value.lastRefreshMillis
        val assets = viewModel.state.value.availableAssets
        // The expected head of the list and the first Index come from the shared stub's symbol
        // table; LUNAUSD and OLDIDX must be filtered out.
        assertEquals(listOf("BTCUSD", "ETHUSD", "SOLUSD", "XRPUSD", "EURUSD"), assets.take(5).map { it.symbol })
        assertEquals("DE40", assets.first { it.type == "Index" }.symbol)
        assertFalse(assets.any { it.symbol == "LUNAUSD" || it.symbol == "OLDIDX" })
        assertTrue(viewModel.state.value.quotes.getValue("BTCUSD").changePercent.isFinite())
        // Progress of 16 or more, together with a later lastRefreshMillis, shows that the scanner
        // has worked through the universe and the quotes have refreshed again.
        waitFor { viewModel.state.value.scannerProgress >= 16 && viewModel.state.value.lastRefreshMillis > firstRefresh }
        assertEquals(assets.size, viewModel.state.value.scannerTotal)
        val candidates = viewModel.state.value.scannerCandidates
        // Candidates must score at least 48, must have fallen no more than 1.5%, and must arrive
        // sorted best first.
        assertTrue(candidates.all { it.score >= 48 && it.changePercent >= -1.5 })
        assertEquals(candidates.sortedByDescending { it.score }.map { it.score }, candidates.map { it.score })
    }

    @Test
    fun fetchAssetsDropsInactiveDatalessBlankAndDuplicateSymbols() = runBlocking {
        // Names must be upper-cased and the second BTCUSD dropped, so the first description wins.
        // Inactive, dataless and blank names must go. The result is grouped Crypto, Forex, Stock
        // and then the unknown Bond type, rather than kept in input order.
        val server = serve(mapOf("/api/symbols" to """[
            {"name":"zzz","type":"Stock","hasData":true},
            {"name":"btcusd","type":"crypto","hasData":true,"description":"first"},
            {"name":"BTCUSD","type":"Crypto","hasData":true,"description":"second"},
            {"name":"OFF","type":"Crypto","hasData":true,"isActive":false},
            {"name":"NODATA","type":"Crypto"},
            {"name":"  ","type":"Crypto","hasData":true},
            {"name":"WHAT","type":"Bond","hasData":true},
            {"name":"EURUSD","type":"Forex","hasData":true}]"""))
        System.setProperty("g82.market.url", server.baseUrl)
        try {
            val assets = MarketRepository().fetchAssets()
            assertEquals(listOf("BTCUSD", "EURUSD", "ZZZ", "WHAT"), assets.map { it.symbol })
            assertEquals("first", assets.first().description)
        } finally {
            server.stop()
            System.setProperty("g82.market.url", TestServers.market.baseUrl)
        }
    }

    @Test
    fun fetchAllDropsAFailedSymbolAndFetchesDuplicatesOnce() = runBlocking {
        TestServers.market
        // NOSUCH gets a 404 from the shared stub and is dropped without failing the others; the
        // repeated BTCUSD appears only once, and first-seen order is kept.
        val quotes = MarketRepository().fetchAll(listOf("BTCUSD", "NOSUCH", "BTCUSD", "EURUSD"))
        assertEquals(listOf("BTCUSD", "EURUSD"), quotes.map { it.symbol })
        assertTrue(quotes.all { hasValidPaperPrice(it) && it.timestamp.isNotBlank() })
    }

    @Test
    fun hasValidPaperPriceNeedsAFreshUnstaleOrderedQuote() {
        val now = System.currentTimeMillis()
        // Bid 1.0, ask 1.1, not stale, 30 seconds old and received now: the edge of the accepted
        // age.
        val good = MarketQuote("X", "X", 1.0, 1.1, 1.05, 1.2, 0.9, 0.0, "open", false, 30, "", now)
        assertTrue(hasValidPaperPrice(good))
        assertFalse(hasValidPaperPrice(null))
        assertFalse(hasValidPaperPrice(good.copy(stale = true)))
        // Each copy breaks exactly one rule: a zero or NaN bid, an ask below the bid, an age of 31
        // s or below zero, or a receive time 31 s in the past or 5 s in the future.
        assertFalse(hasValidPaperPrice(good.copy(bid = 0.0)))
        assertFalse(hasValidPaperPrice(good.copy(ask = 0.99)))
        assertFalse(hasValidPaperPrice(good.copy(bid = Double.NaN)))
        assertFalse(hasValidPaperPrice(good.copy(quoteAgeSeconds = 31)))
        assertFalse(hasValidPaperPrice(good.copy(quoteAgeSeconds = -1)))
        assertFalse(hasValidPaperPrice(good.copy(receivedAtMillis = now - 31_000)))
        assertFalse(hasValidPaperPrice(good.copy(receivedAtMillis = now + 5_000)))
    }

    @Test
    fun scannerScoresQuotesAndCutsWeakOnes() {
        // Three quotes share a 99.995/100.005 bid/ask and a 94..102 range; WIDE's 99/101 quote
        // instead has a 2% spread.
        val server = serve(mapOf(
            "/api/symbols" to """[{"name":"UP","type":"Stock","hasData":true},{"name":"DOWN","type":"Stock","hasData":true},
                {"name":"WIDE","type":"Stock","hasData":true},{"name":"FLAT","type":"Stock","hasData":true}]""",
            // change 3, range location 0.75, spread 0.01%: 50 + 12.6 + 6.5 - 7 = 62
            "/api/UP" to quoteJson("UP", 99.995, 100.005, 102.0, 94.0, 3.0),
            "/api/DOWN" to quoteJson("DOWN", 99.995, 100.005, 102.0, 94.0, -2.0),
            "/api/WIDE" to quoteJson("WIDE", 99.0, 101.0, 102.0, 94.0, 1.0),
            "/api/FLAT" to quoteJson("FLAT", 99.995, 100.005, 102.0, 94.0, 0.0),
        ))
        System.setProperty("g82.market.url", server.baseUrl)
        try {
            val viewModel = MarketViewModel()
            waitFor { viewModel.state.value.scannerProgress == 4 }
            // DOWN's −2% change is below the −1.5% floor, and WIDE does not make the cut. FLAT
            // scores 49, just over the 48 threshold, and the list is ordered by score.
            assertEquals(listOf("UP" to 62, "FLAT" to 49), viewModel.state.value.scannerCandidates.map { it.symbol to it.score })
        } finally {
            server.stop()
            System.setProperty("g82.market.url", TestServers.market.baseUrl)
        }
    }
}
