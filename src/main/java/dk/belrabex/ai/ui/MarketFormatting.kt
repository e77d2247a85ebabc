/*
 * Turns raw market numbers into display strings: prices are formatted by instrument class,
 * percentages are signed, and a status label is derived from a MarketQuote's state and staleness.
 */
package dk.belrabex.ai.ui

import dk.belrabex.ai.data.MarketQuote
import java.util.Locale

/**
 * Class-aware price formatting: forex pairs get 5 dp, JPY pairs 3 dp, indices and stocks 2 dp.
 */
fun formatMarketPrice(symbol: String, value: Double): String {
    // Zero and negative prices are never formatted; they always show a dash.
    if (value <= 0.0) return "—"
    val s = symbol.uppercase()
    val currencies = setOf("USD", "EUR", "GBP", "JPY", "AUD", "CAD", "CHF", "NZD", "NOK", "SEK", "DKK")
    // A symbol is forex only when both three-letter halves are listed currencies, so "eurjpy"
    // becomes EURJPY and 150.1234 shows as "150.123".
    val isFx = s.length == 6 && s.take(3) in currencies && s.takeLast(3) in currencies
    return when {
        isFx && s.endsWith("JPY") -> String.format(Locale.US, "%.3f", value)
        isFx -> String.format(Locale.US, "%.5f", value)
        s in setOf("US500", "USTEC", "US30", "JP225", "UK100", "HK50") -> String.format(Locale.US, "%,.2f", value)
        // Non-forex symbols ending in USD, such as XAUUSD, get a dollar sign and grouping, so
        // 2345.6 shows as "$2,345.60".
        s.endsWith("USD") || s in setOf("AAPL", "MSFT", "NVDA", "TSLA", "AMZN", "META", "GOOGL", "UKOIL", "USOIL") ->
            "$" + String.format(Locale.US, "%,.2f", value)
        else -> String.format(Locale.US, "%,.2f", value)
    }
}

/**
 * The sign is always shown, so 1.5 gives "+1.50%".
 */
fun formatPercent(value: Double): String = String.format(Locale.US, "%+.2f%%", value)

/**
 * Branch order matters: an open but stale quote falls through to STALE, closed wins over stale,
 * and any other state is returned uppercased.
 */
fun quoteStatus(quote: MarketQuote?): String = when {
    quote == null -> "CONNECTING"
    quote.marketState.equals("open", ignoreCase = true) && !quote.stale -> "LIVE"
    quote.marketState.equals("closed", ignoreCase = true) -> "CLOSED"
    quote.stale -> "STALE"
    else -> quote.marketState.uppercase()
}
