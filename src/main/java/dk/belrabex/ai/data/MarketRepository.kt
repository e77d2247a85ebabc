/*
 * Loads market data from the market service over HTTP and parses the JSON into MarketAsset and
 * MarketQuote values. Both public suspend functions move to the IO dispatcher and read through
 * getJson, which makes a blocking GET and returns the body or throws. fetchAll runs one fetchQuote
 * per symbol and drops failed symbols, while fetchAssets lets any failure reach the caller. No
 * state is kept between calls.
 */
package dk.belrabex.ai.data

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MarketRepository {
    /**
     * Fetches a quote for each distinct symbol concurrently. Symbols whose
     * quote cannot be loaded are left out of the result.
     */
    suspend fun fetchAll(symbols: List<String>): List<MarketQuote> = withContext(Dispatchers.IO) {
        // Duplicate symbols are fetched once, and awaitAll keeps results in first-occurrence
        // order.
        symbols.distinct().map { symbol ->
            async {
                // Catching inside each async keeps one failed symbol from cancelling its siblings.
                runCatching { fetchQuote(symbol) }.getOrNull()
            }
        }.awaitAll().filterNotNull()
    }

    /**
     * Loads the general symbol list, keeps active symbols that have data,
     * drops duplicate symbols and sorts by asset type, then by symbol.
     */
    suspend fun fetchAssets(): List<MarketAsset> = withContext(Dispatchers.IO) {
        val text = getJson("${ServiceEndpoints.market}/api/symbols")
        val root = JSONArray(text)
        val assets = buildList {
            for (index in 0 until root.length()) {
                val item = root.getJSONObject(index)
                // A missing isActive counts as active, but a missing hasData excludes the item.
                if (!item.optBoolean("isActive", true)) continue
                if (!item.optBoolean("hasData", false)) continue
                // Locale.ROOT keeps case mapping the same on every device locale.
                val symbol = item.optString("name").trim().uppercase(Locale.ROOT)
                if (symbol.isBlank()) continue
                add(
                    MarketAsset(
                        symbol = symbol,
                        description = item.optString("description", symbol),
                        type = item.optString("type", "Other"),
                        exchange = item.optString("exchange", "")
                    )
                )
            }
        }
        // distinctBy keeps the first entry per symbol; for example, a crypto asset (rank 0) sorts
        // before a forex one (rank 1), and ties sort by symbol.
        assets.distinctBy { it.symbol }.sortedWith(compareBy<MarketAsset> { typeRank(it.type) }.thenBy { it.symbol })
    }

    /**
     * Matching ignores case, and any unlisted type sorts last with rank 5.
     */
    private fun typeRank(type: String): Int = when (type.lowercase(Locale.ROOT)) {
        "crypto" -> 0
        "forex" -> 1
        "commodity" -> 2
        "stock" -> 3
        "index" -> 4
        else -> 5
    }

    private fun fetchQuote(symbol: String): MarketQuote {
        val text = getJson("${ServiceEndpoints.market}/api/$symbol")
        val item = JSONObject(text)
        // Missing prices default to 0.0, and the timestamp falls back from lastQuoteAt to
        // timestamp, then to an empty string.
        return MarketQuote(
            symbol = item.optString("symbol", symbol).uppercase(Locale.ROOT),
            description = item.optString("description", symbol),
            bid = item.optDouble("bid", 0.0),
            ask = item.optDouble("ask", 0.0),
            mid = item.optDouble("mid", 0.0),
            high = item.optDouble("high", 0.0),
            low = item.optDouble("low", 0.0),
            changePercent = item.optDouble("dayDiffPercent", 0.0),
            marketState = item.optString("marketState", "unknown"),
            stale = item.optBoolean("stale", false),
            quoteAgeSeconds = item.optLong("quoteAgeSeconds", 0L),
            timestamp = item.optString("lastQuoteAt", item.optString("timestamp", ""))
        )
    }

    private fun getJson(urlText: String): String {
        val url = URL(urlText)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "G82/0.10")
        }

        return try {
            val code = connection.responseCode
            // A non-2xx status throws IllegalStateException, which fetchAll turns into a dropped
            // quote.
            if (code !in 200..299) error("HTTP $code")
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            // Runs on success and on failure, so the connection is always released.
            connection.disconnect()
        }
    }
}
