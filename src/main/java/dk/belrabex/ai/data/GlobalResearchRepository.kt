/*
 * Fetches a global market research report over HTTP and turns its JSON into a
 * GlobalResearchUiState. fetch switches to the IO dispatcher, builds the request URL from the
 * endpoint and a normalised mode, and then calls the blocking getJson. It parses four optional
 * arrays into lists of events, impacts, ideas and missing-market suggestions. Array entries that
 * are not JSON objects are skipped. Ideas are sorted by confidence and missing markets by
 * priority, both highest first, before the state is returned.
 */
package dk.belrabex.ai.data

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class GlobalResearchRepository {
    /**
     * A getter, so ServiceEndpoints.globalResearch is read again on every fetch rather than once
     * when the repository is built.
     */
    private val endpoint get() = ServiceEndpoints.globalResearch

    suspend fun fetch(mode: String = "normal"): GlobalResearchUiState = withContext(Dispatchers.IO) {
        // Only "rapid" or "normal" reaches the query string: "RAPID" becomes "rapid", and "fast"
        // or "" becomes "normal".
        val aiMode = if (mode.equals("rapid", ignoreCase = true)) "rapid" else "normal"
        val root = JSONObject(getJson("$endpoint?mode=$aiMode"))
        // A body with an "error" key fails even after a 2xx status; the message uses "detail" when
        // present, otherwise the "error" text.
        if (root.has("error")) throw IllegalStateException(root.optString("detail", root.optString("error")))

        // A missing or null array gives an empty list; each slot is read with optString rather
        // than checked for type.
        fun sources(array: JSONArray?): List<String> = buildList {
            if (array != null) for (i in 0 until array.length()) add(array.optString(i))
        }

        // Non-object entries are dropped; symbols are uppercased, direction defaults to "WATCH",
        // and probability and impactScore default to 0.
        fun impacts(array: JSONArray?): List<GlobalMarketImpact> = buildList {
            if (array != null) for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                add(GlobalMarketImpact(
                    symbol = item.optString("symbol").uppercase(),
                    direction = item.optString("direction", "WATCH"),
                    probability = item.optInt("probability", 0),
                    horizon = item.optString("horizon"),
                    impactScore = item.optInt("impactScore", 0),
                    rationale = item.optString("rationale"),
                ))
            }
        }

        // Events keep the server's order and are not sorted, unlike ideas and missing markets.
        val events = buildList {
            val array = root.optJSONArray("events")
            if (array != null) for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                add(GlobalResearchEvent(
                    title = item.optString("title"),
                    category = item.optString("category"),
                    importance = item.optInt("importance", 0),
                    whyItMatters = item.optString("whyItMatters"),
                    sources = sources(item.optJSONArray("sources")),
                    affectedAssets = impacts(item.optJSONArray("affectedAssets")),
                ))
            }
        }

        val ideas = buildList {
            val array = root.optJSONArray("opportunities")
            if (array != null) for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                // The JSON key "action" feeds stance, defaulting to "WAIT"; an absent
                // quantConfirmationRequired is treated as true.
                add(GlobalResearchIdea(
                    symbol = item.optString("symbol").uppercase(),
                    stance = item.optString("action", "WAIT"),
                    confidence = item.optInt("confidence", 0),
                    horizon = item.optString("horizon"),
                    thesis = item.optString("thesis"),
                    catalyst = item.optString("catalyst"),
                    invalidation = item.optString("invalidation"),
                    quantConfirmationRequired = item.optBoolean("quantConfirmationRequired", true),
                ))
            }
        }

        val missing = buildList {
            val array = root.optJSONArray("missingAssets")
            if (array != null) for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                add(MissingMarketSuggestion(
                    searchTerm = item.optString("searchTerm"),
                    assetClass = item.optString("assetClass"),
                    reason = item.optString("reason"),
                    priority = item.optInt("priority", 0),
                ))
            }
        }

        // sortedByDescending is stable, so equal scores keep server order: confidences 40, 80, 80
        // become 80, 80, 40. refreshing is cleared and lastRefreshMillis is stamped with the local
        // clock.
        GlobalResearchUiState(
            marketRegime = root.optString("marketRegime"),
            riskLevel = root.optString("riskLevel"),
            summary = root.optString("summary"),
            events = events,
            ideas = ideas.sortedByDescending { it.confidence },
            missingMarkets = missing.sortedByDescending { it.priority },
            model = root.optString("model"),
            generatedAt = root.optString("generatedAt"),
            sourceCount = root.optInt("sourceCount", 0),
            tradableUniverseCount = root.optInt("tradableUniverseCount", 0),
            refreshing = false,
            lastRefreshMillis = System.currentTimeMillis(),
        )
    }

    /**
     * Blocking network call, used only from fetch inside the IO context.
     */
    private fun getJson(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        // Waits up to 12 s to connect and 75 s for data.
        connection.connectTimeout = 12_000
        connection.readTimeout = 75_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "BelraBexAI/0.5")
        return try {
            // A non-2xx status throws before any body is read, e.g. 503 gives "Global AI HTTP
            // 503".
            if (connection.responseCode !in 200..299) throw IllegalStateException("Global AI HTTP ${connection.responseCode}")
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            connection.disconnect()
        }
    }
}
