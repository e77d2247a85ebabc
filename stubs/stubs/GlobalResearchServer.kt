/*
 * Stand-in for the global research service (an AI briefing generator the app can't reach from
 * here). It writes a briefing from the market-data replacement's state: each instrument's 24h and
 * short-term move gives an idea with a stance and a confidence, the regime and risk level come from
 * the moves of all instruments, events from the calendar, missing markets from the instruments
 * listed without data. GET <path>?mode=normal|rapid; any other mode gets an {"error","detail"} body.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.time.Instant
import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class GlobalResearchServer(private val market: MarketDataServer, port: Int = 0) : StubServer(port) {
    val endpoint: String get() = "$baseUrl/v1/global"

    override fun handle(exchange: HttpExchange): Pair<Int, String> {
        if (exchange.requestMethod != "GET" || exchange.requestURI.path != "/v1/global") {
            return error(404, "not_found", "No route ${exchange.requestURI.path}")
        }
        val mode = query(exchange)["mode"] ?: "normal"
        if (mode != "normal" && mode != "rapid") return error(200, "unsupported_mode", "Mode '$mode' is not served")
        return 200 to briefing(mode == "rapid").toString()
    }

    private class Move(val instrument: MarketDataServer.Instrument, val day: Double, val recent: Double)

    private fun briefing(rapid: Boolean): JSONObject {
        val tradable = market.instruments.filter { it.active && it.hasData }
        val moves = tradable.map {
            Move(it, market.changePercent(it.symbol, 24) ?: 0.0, market.changePercent(it.symbol, if (rapid) 1 else 4) ?: 0.0)
        }
        val ideas = moves.map { move ->
            val agree = move.day * move.recent > 0
            val stance = when {
                abs(move.day) < 0.3 || !agree -> "WAIT"
                move.day > 0 -> "BUY"
                else -> "SELL"
            }
            val confidence = (45 + abs(move.day) * 9 + abs(move.recent) * 12 + if (agree) 8 else 0).toInt().coerceIn(30, 92)
            JSONObject().put("symbol", move.instrument.symbol).put("action", stance).put("confidence", confidence)
                .put("horizon", if (rapid) "1-4 hours" else "1-3 days")
                .put("thesis", "${move.instrument.description} moved ${pct(move.day)} in 24h and ${pct(move.recent)} ${if (rapid) "in the last hour" else "in 4h"}")
                .put("catalyst", if (agree) "Momentum in both windows" else "Mixed momentum")
                .put("invalidation", "A move back through the 24h open")
                .put("quantConfirmationRequired", confidence < 80)
        }.sortedByDescending { it.getInt("confidence") }.take(if (rapid) 6 else 10)

        val now = market.nowMillis()
        val events = MarketDataServer.EVENTS.filter { it.importance == "high" }.sortedBy { it.hoursAhead }.take(4).map { event ->
            val affected = tradable.filter { it.symbol.contains(event.currency) || (event.currency == "USD" && it.type in setOf("Index", "Commodity")) }
            JSONObject().put("title", "${event.name} (${event.countryCode}) in ${event.hoursAhead.toInt()}h")
                .put("category", "macro").put("importance", if (event.hoursAhead < 24) 3 else 2)
                .put("whyItMatters", "Moves ${event.currency} rates expectations; forecast ${event.forecast ?: "n/a"} vs previous ${event.previous ?: "n/a"}")
                .put("sources", JSONArray().put("Economic calendar ${Instant.ofEpochMilli(now)}"))
                .put("affectedAssets", JSONArray(affected.take(5).map { instrument ->
                    val move = moves.first { it.instrument == instrument }
                    JSONObject().put("symbol", instrument.symbol).put("direction", if (move.day >= 0) "UP" else "DOWN")
                        .put("probability", (50 + abs(move.day) * 5).toInt().coerceAtMost(80))
                        .put("horizon", "${event.hoursAhead.toInt()}h").put("impactScore", (abs(move.day) * 20).toInt().coerceIn(5, 100))
                        .put("rationale", "${pct(move.day)} over 24h into the release")
                }))
        }

        val average = moves.map { it.day }.average()
        val spread = moves.map { abs(it.day) }.average()
        val strongest = moves.maxBy { it.day }
        val weakest = moves.minBy { it.day }
        return JSONObject()
            .put("marketRegime", when { average > 0.5 -> "RISK-ON"; average < -0.5 -> "RISK-OFF"; else -> "MIXED" })
            .put("riskLevel", when { spread > 5 -> "EXTREME"; spread > 3 -> "HIGH"; spread > 1.5 -> "MEDIUM"; else -> "LOW" })
            .put("summary", "${moves.count { it.day > 0 }} of ${moves.size} markets are up over 24h; strongest ${strongest.instrument.symbol} ${pct(strongest.day)}, weakest ${weakest.instrument.symbol} ${pct(weakest.day)}.")
            .put("model", "briefing stand-in (${if (rapid) "rapid" else "normal"})")
            .put("generatedAt", Instant.ofEpochMilli(now).toString())
            .put("sourceCount", moves.size + events.size)
            .put("tradableUniverseCount", tradable.size)
            .put("events", JSONArray(events))
            .put("opportunities", JSONArray(ideas))
            .put("missingAssets", JSONArray(market.instruments.filter { it.active && !it.hasData }.map {
                JSONObject().put("searchTerm", it.description).put("assetClass", it.type)
                    .put("reason", "Listed by the feed without price data").put("priority", 2)
            }))
    }

    private fun pct(value: Double) = String.format(Locale.ROOT, "%+.2f%%", value)
}
