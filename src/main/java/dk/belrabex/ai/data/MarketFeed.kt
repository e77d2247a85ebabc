package dk.belrabex.ai.data

import java.util.Locale
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

// The market-data server calls shared by the quant and swing repositories: candles, news, calendar.

internal fun getJson(url: String, userAgent: String = "BelraBexAI/0.3"): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = "GET"
    connection.connectTimeout = 8_000
    connection.readTimeout = 8_000
    connection.setRequestProperty("Accept", "application/json")
    connection.setRequestProperty("User-Agent", userAgent)
    return try {
        val code = connection.responseCode
        // A status outside 2xx throws; the callers wrapped in runCatching turn that into an
        // empty list.
        if (code !in 200..299) error("HTTP $code")
        connection.inputStream.bufferedReader().use { it.readText() }
    } finally { connection.disconnect() }
}

internal fun fetchCandles(symbol: String, interval: String, limit: Int): List<Candle> {
    val json = JSONObject(getJson("${ServiceEndpoints.market}/api/$symbol/ohlc?interval=$interval&limit=$limit"))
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

internal fun fetchNews(): List<MarketNews> = runCatching {
    val array = JSONArray(getJson("${ServiceEndpoints.market}/api/news/market?language=en&country=US&maxResults=40"))
    buildList {
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            add(MarketNews(item.optString("title"), item.optString("description"),
                item.optString("publisher"), item.optString("publishedDate")))
        }
    }.filter { it.publishedDate.recent(days = 10) }
}.getOrDefault(emptyList())

internal fun fetchCalendar(): List<EconomicEvent> = runCatching {
    val array = JSONArray(getJson("${ServiceEndpoints.market}/api/calendar/upcoming?limit=50&importance=high&countries=US,EU"))
    buildList {
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            add(EconomicEvent(item.optString("time"), item.optString("countryCode"), item.optString("currency"),
                item.optString("name"), item.optString("importance"), item.nullableDouble("actual"),
                item.nullableDouble("forecast"), item.nullableDouble("previous")))
        }
    }
}.getOrDefault(emptyList())

internal fun JSONObject.nullableDouble(key: String): Double? =
    if (!has(key) || isNull(key)) null else optDouble(key).takeIf { !it.isNaN() }

internal fun hoursUntil(time: String): Double? = runCatching {
    Duration.between(Instant.now(), Instant.parse(time)).toMinutes() / 60.0
}.getOrNull()

internal fun String.recent(days: Long): Boolean = runCatching {
    val age = Duration.between(Instant.parse(this), Instant.now())
    // Future-dated items are excluded, and toDays truncates, so an age of up to 10 days 23
    // hours still passes.
    !age.isNegative && age.toDays() <= days
}.getOrDefault(false)

/** [decimals] digits with '.' whatever the device locale, because the ui parses these numbers. */
internal fun fmt(value: Double, decimals: Int): String = String.format(Locale.ROOT, "%.${decimals}f", value)
