/*
 * Marks paper positions to quote mids, using each position's average entry when its symbol lacks a
 * quote.
 */
package dk.belrabex.ai.data

fun paperMarketValue(state: TradingUiState, quotes: Map<String, MarketQuote>): Double =
    state.positions.values.sumOf { it.quantity * (quotes[it.symbol]?.mid ?: it.averageEntry) }

/**
 * Unquoted positions contribute zero, since price minus entry is then zero.
 */
fun paperOpenPnl(state: TradingUiState, quotes: Map<String, MarketQuote>): Double =
    state.positions.values.sumOf { it.quantity * ((quotes[it.symbol]?.mid ?: it.averageEntry) - it.averageEntry) }

fun paperEquity(state: TradingUiState, quotes: Map<String, MarketQuote>): Double =
    state.cash + paperMarketValue(state, quotes)
