/*
 * Stand-in for the market-data server that MarketRepository, SwingIntelligenceRepository and
 * IntelligenceRepository call (the real one can't be reached from here). It is a small simulator:
 * every instrument follows a seeded random price path, history of 300 days of hourly bars is built
 * at start, the path moves on every second as time passes, and each answer (quote, OHLC, news,
 * calendar) is computed from that state. Routes: GET /api/symbols, /api/news/market,
 * /api/calendar/upcoming, /api/{symbol}/ohlc?interval=1h|4h|1d&limit=N, /api/{symbol}.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.time.Instant
import java.util.Random
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class MarketDataServer(
    port: Int = 0,
    seed: Long = 82L,
    private val clock: () -> Long = System::currentTimeMillis,
) : StubServer(port) {

    class Instrument(
        val symbol: String, val description: String, val type: String, val exchange: String,
        val startPrice: Double, val hourlyVolPct: Double, val spreadPct: Double,
        val active: Boolean = true, val hasData: Boolean = true,
    )

    class Bar(val hour: Long, var open: Double, var high: Double, var low: Double, var close: Double, var volume: Double)

    private inner class Path(val instrument: Instrument, seed: Long) {
        val random = Random(seed xor instrument.symbol.hashCode().toLong())
        // A small trend of its own per instrument, and a pull back towards the start price so that
        // the path stays in a plausible range over its 300 days.
        val drift = random.nextGaussian() * instrument.hourlyVolPct / 100.0 * 0.03
        val bars = ArrayList<Bar>()
        var price = instrument.startPrice
        var lastTickSecond: Long

        init {
            val nowHour = clock() / HOUR
            for (hour in nowHour - HISTORY_HOURS until nowHour) {
                val bar = Bar(hour, price, price, price, price, 0.0)
                repeat(12) { step(bar, 1.0 / 12.0) }
                bars += bar
            }
            lastTickSecond = nowHour * 3600
        }

        /** One random step of [hours] (a fraction of an hour). */
        fun step(bar: Bar, hours: Double) {
            val pull = -0.004 * ln(price / instrument.startPrice)
            price *= exp((drift + pull) * hours + instrument.hourlyVolPct / 100.0 * sqrt(hours) * random.nextGaussian())
            bar.high = maxOf(bar.high, price)
            bar.low = minOf(bar.low, price)
            bar.close = price
            bar.volume += 1.0 + random.nextInt(40)
        }

        /** Moves the path on, one step per elapsed second, opening a new hourly bar at each hour. */
        fun advance(nowMillis: Long) {
            val nowSecond = nowMillis / 1000
            while (lastTickSecond < nowSecond) {
                lastTickSecond++
                val hour = lastTickSecond / 3600
                if (bars.last().hour != hour) bars += Bar(hour, price, price, price, price, 0.0)
                step(bars.last(), 1.0 / 3600.0)
            }
        }
    }

    val instruments: List<Instrument> = listOf(
        Instrument("BTCUSD", "Bitcoin vs US Dollar", "Crypto", "Crypto", 64_000.0, 0.9, 0.02),
        Instrument("ETHUSD", "Ethereum vs US Dollar", "Crypto", "Crypto", 3_100.0, 1.1, 0.03),
        Instrument("SOLUSD", "Solana vs US Dollar", "Crypto", "Crypto", 145.0, 1.4, 0.05),
        Instrument("XRPUSD", "XRP vs US Dollar", "Crypto", "Crypto", 0.62, 1.3, 0.06),
        Instrument("EURUSD", "Euro vs US Dollar", "Forex", "FX", 1.08, 0.08, 0.006),
        Instrument("GBPUSD", "British Pound vs US Dollar", "Forex", "FX", 1.27, 0.09, 0.007),
        Instrument("USDJPY", "US Dollar vs Japanese Yen", "Forex", "FX", 151.0, 0.09, 0.007),
        Instrument("XAUUSD", "Gold vs US Dollar", "Commodity", "Metals", 2_350.0, 0.25, 0.012),
        Instrument("XAGUSD", "Silver vs US Dollar", "Commodity", "Metals", 28.0, 0.45, 0.03),
        Instrument("UKOIL", "Brent Crude Oil", "Commodity", "Energy", 82.0, 0.5, 0.03),
        Instrument("AAPL", "Apple Inc.", "Stock", "NASDAQ", 190.0, 0.4, 0.01),
        Instrument("NVDA", "NVIDIA Corporation", "Stock", "NASDAQ", 120.0, 0.7, 0.01),
        Instrument("TSLA", "Tesla Inc.", "Stock", "NASDAQ", 180.0, 0.9, 0.015),
        Instrument("MSFT", "Microsoft Corporation", "Stock", "NASDAQ", 420.0, 0.35, 0.01),
        Instrument("US500", "US 500 Index", "Index", "Indices", 5_300.0, 0.2, 0.01),
        Instrument("US100", "US Tech 100 Index", "Index", "Indices", 18_500.0, 0.25, 0.01),
        Instrument("DE40", "Germany 40 Index", "Index", "Indices", 18_000.0, 0.22, 0.012),
        Instrument("LUNAUSD", "Terra Luna (delisted)", "Crypto", "Crypto", 0.5, 2.0, 0.2, active = false),
        Instrument("OLDIDX", "Retired index", "Index", "Indices", 100.0, 0.2, 0.05, hasData = false),
    )

    private val paths = instruments.filter { it.active && it.hasData }.associate { it.symbol to Path(it, seed) }

    fun nowMillis(): Long = clock()

    /** Where the simulated mid of [symbol] stands now, or null for an unknown symbol. */
    fun mid(symbol: String): Double? = paths[symbol]?.let { synchronized(it) { it.advance(clock()); it.price } }

    /** The change in percent of [symbol] over the last [hours] hours of its path. */
    fun changePercent(symbol: String, hours: Int): Double? = paths[symbol]?.let { path ->
        synchronized(path) {
            path.advance(clock())
            val then = path.bars[maxOf(0, path.bars.size - 1 - hours)].open
            (path.price / then - 1.0) * 100.0
        }
    }

    override fun handle(exchange: HttpExchange): Pair<Int, String> {
        val parts = exchange.requestURI.path.trim('/').split('/')
        if (exchange.requestMethod != "GET" || parts.firstOrNull() != "api" || parts.size < 2) {
            return error(404, "not_found", "No route ${exchange.requestURI.path}")
        }
        val query = query(exchange)
        return when {
            parts.size == 2 && parts[1] == "symbols" -> 200 to symbols()
            parts.size == 3 && parts[1] == "news" && parts[2] == "market" -> 200 to news(query)
            parts.size == 3 && parts[1] == "calendar" && parts[2] == "upcoming" -> 200 to calendar(query)
            parts.size == 3 && parts[2] == "ohlc" -> ohlc(parts[1].uppercase(), query)
            parts.size == 2 -> quote(parts[1].uppercase())
            else -> error(404, "not_found", "No route ${exchange.requestURI.path}")
        }
    }

    private fun symbols(): String = JSONArray().apply {
        instruments.forEach {
            put(JSONObject().put("name", it.symbol).put("description", it.description).put("type", it.type)
                .put("exchange", it.exchange).put("isActive", it.active).put("hasData", it.hasData))
        }
    }.toString()

    private fun quote(symbol: String): Pair<Int, String> {
        val path = paths[symbol] ?: return error(404, "unknown_symbol", "No instrument $symbol")
        val now = clock()
        val body = synchronized(path) {
            path.advance(now)
            val dayStart = now / DAY * 24
            val today = path.bars.filter { it.hour >= dayStart }
            val previousClose = path.bars.lastOrNull { it.hour < dayStart }?.close ?: path.bars.first().open
            val mid = path.price
            val halfSpread = mid * path.instrument.spreadPct / 100.0 / 2.0
            val tickAt = Instant.ofEpochSecond(path.lastTickSecond).toString()
            JSONObject().put("symbol", symbol).put("description", path.instrument.description)
                .put("bid", round(mid - halfSpread)).put("ask", round(mid + halfSpread)).put("mid", round(mid))
                .put("high", round(today.maxOf { it.high })).put("low", round(today.minOf { it.low }))
                .put("dayDiffPercent", Math.round((mid / previousClose - 1.0) * 10_000.0) / 100.0)
                .put("marketState", "open").put("stale", false)
                .put("quoteAgeSeconds", (now / 1000 - path.lastTickSecond).coerceAtLeast(0L))
                .put("lastQuoteAt", tickAt).put("timestamp", tickAt)
        }
        return 200 to body.toString()
    }

    private fun ohlc(symbol: String, query: Map<String, String>): Pair<Int, String> {
        val path = paths[symbol] ?: return error(404, "unknown_symbol", "No instrument $symbol")
        val hours = when (query["interval"] ?: "1h") {
            "1h" -> 1
            "4h" -> 4
            "1d" -> 24
            else -> return error(400, "bad_interval", "interval must be 1h, 4h or 1d")
        }
        val limit = (query["limit"]?.toIntOrNull() ?: 100).coerceIn(1, 1000)
        val bars = synchronized(path) {
            path.advance(clock())
            // Hourly bars are grouped into buckets of the asked length, aligned to UTC.
            path.bars.groupBy { it.hour / hours }.map { (bucket, group) ->
                Bar(bucket * hours, group.first().open, group.maxOf { it.high }, group.minOf { it.low },
                    group.last().close, group.sumOf { it.volume })
            }.takeLast(limit)
        }
        val formingBucket = clock() / HOUR / hours * hours
        val array = JSONArray()
        bars.forEach {
            array.put(JSONObject().put("openTime", Instant.ofEpochSecond(it.hour * 3600).toString())
                .put("open", round(it.open)).put("high", round(it.high)).put("low", round(it.low))
                .put("close", round(it.close)).put("tickVolume", it.volume).put("isOpen", it.hour == formingBucket))
        }
        return 200 to JSONObject().put("symbol", symbol).put("interval", query["interval"] ?: "1h").put("bars", array).toString()
    }

    private fun news(query: Map<String, String>): String {
        val now = clock()
        val limit = (query["maxResults"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val array = JSONArray()
        NEWS.filter { query["language"] == null || query["language"] == "en" }
            .sortedBy { it.hoursAgo }
            .take(limit)
            .forEach {
                array.put(JSONObject().put("title", it.title).put("description", it.description)
                    .put("publisher", it.publisher)
                    .put("publishedDate", Instant.ofEpochMilli(now - (it.hoursAgo * HOUR).toLong()).toString()))
            }
        return array.toString()
    }

    private fun calendar(query: Map<String, String>): String {
        val now = clock()
        val countries = query["countries"]?.split(',')?.map { it.trim().uppercase() }?.toSet()
        val importance = query["importance"]?.lowercase()
        val limit = (query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 200)
        val array = JSONArray()
        EVENTS.filter { countries == null || it.countryCode in countries }
            .filter { importance == null || it.importance == importance }
            .sortedBy { it.hoursAhead }
            .take(limit)
            .forEach {
                // Events stand at whole half hours from now on.
                val time = (now + (it.hoursAhead * HOUR).toLong()) / (HOUR / 2) * (HOUR / 2)
                array.put(JSONObject().put("time", Instant.ofEpochMilli(time).toString())
                    .put("countryCode", it.countryCode).put("currency", it.currency).put("name", it.name)
                    .put("importance", it.importance).put("actual", JSONObject.NULL)
                    .put("forecast", it.forecast ?: JSONObject.NULL).put("previous", it.previous ?: JSONObject.NULL))
            }
        return array.toString()
    }

    private fun round(value: Double): Double {
        val scale = when {
            value < 10.0 -> 100_000.0
            value < 1_000.0 -> 1_000.0
            else -> 100.0
        }
        return Math.round(value * scale) / scale
    }

    class News(val title: String, val description: String, val publisher: String, val hoursAgo: Double)

    class Event(val name: String, val countryCode: String, val currency: String, val importance: String,
                val hoursAhead: Double, val forecast: Double?, val previous: Double?)

    companion object {
        const val HOUR = 3_600_000L
        const val DAY = 86_400_000L
        const val HISTORY_HOURS = 300 * 24

        val NEWS = listOf(
            News("Bitcoin ETF inflows surge as crypto rally extends", "Spot bitcoin funds saw strong inflows for a fifth day.", "Market Wire", 2.0),
            News("Gold holds near highs as dollar eases before Fed", "Bullion gains as yields slip ahead of the rate decision.", "Metals Daily", 5.0),
            News("Oil prices fall after surprise build in crude inventories", "EIA data showed a larger stock build; OPEC output steady.", "Energy Desk", 8.0),
            News("ECB signals patience on rate cut path", "Euro steady as policymakers stress incoming inflation data.", "Euro Monitor", 14.0),
            News("Ethereum network upgrade date confirmed", "Developers set the timeline; eth traders watch fees.", "Chain Report", 20.0),
            News("Tech stocks slump on weak guidance", "Chipmakers drop after a cautious outlook.", "Equity Brief", 30.0),
            News("Dollar weak as traders price in easing", "Treasury yields drift lower on softer data.", "FX Street View", 46.0),
            News("Archive: crude rally stalls at resistance", "An old piece outside the news window.", "Energy Desk", 400.0),
        )

        val EVENTS = listOf(
            Event("Initial Jobless Claims", "US", "USD", "high", 6.0, 225.0, 221.0),
            Event("ECB Interest Rate Decision", "EU", "EUR", "high", 20.0, 3.75, 4.0),
            Event("CPI m/m", "US", "USD", "high", 30.0, 0.2, 0.3),
            Event("Crude Oil Inventories", "US", "USD", "high", 54.0, -1.2, 2.1),
            Event("FOMC Statement", "US", "USD", "high", 80.0, null, null),
            Event("German Ifo Business Climate", "DE", "EUR", "medium", 12.0, 87.5, 87.3),
            Event("Retail Sales m/m", "GB", "GBP", "high", 40.0, 0.4, -0.2),
        )
    }
}
