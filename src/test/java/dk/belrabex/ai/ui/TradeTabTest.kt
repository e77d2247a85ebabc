/*
 * Exercises the trade screen in two ways. One test runs the live app: it buys BTCUSD from the
 * default button, sells all, and closes a second position. Along the way it checks cash, fee and
 * quantity against the trading view model's history. Two tests render G82TradeScreen directly from
 * mutable or fixed state. They check when BUY is enabled and that the reason text stays hidden
 * until asked for. The last test pins how aggregateCandles folds daily candles into longer
 * periods.
 */
package dk.belrabex.ai.ui

import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import dk.belrabex.ai.data.AccountMode
import dk.belrabex.ai.data.AutoSignal
import dk.belrabex.ai.data.Candle
import dk.belrabex.ai.data.IntelligenceUiState
import dk.belrabex.ai.data.IntelligenceViewModel
import dk.belrabex.ai.data.MarketQuote
import dk.belrabex.ai.data.MarketUiState
import dk.belrabex.ai.data.MarketViewModel
import dk.belrabex.ai.data.SignalAction
import dk.belrabex.ai.data.SwingUiState
import dk.belrabex.ai.data.TradingUiState
import dk.belrabex.ai.data.TradingViewModel
import dk.belrabex.ai.AppRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp-xhdpi")
class TradeTabTest {
    @get:Rule
    val apps = AppRule()
    private val compose get() = apps.compose

    @Test
    fun buysOnAFreshQuoteSellsAllAndShowsTheRealizedPnl() {
        val app = apps.launch()
        val market = app.viewModel<MarketViewModel>()
        val trading = app.viewModel<TradingViewModel>()
        // Waits for both a BTCUSD quote and a BTCUSD analysis before opening Trade.
        app.waitUntil { market.state.value.quotes.containsKey("BTCUSD") && app.viewModel<IntelligenceViewModel>().state.value.analyses.containsKey("BTCUSD") }
        app.manual()
        compose.onAllNodesWithText("Trade").onLast().performClick()
        val cash = trading.state.value.cash
        // Matching on text plus click action picks the BUY button rather than any other node that
        // merely reads BUY.
        compose.onNode(hasText("BUY") and hasClickAction()).performClick()
        app.waitUntil { "BTCUSD" in trading.state.value.positions }
        // history.first() is the newest fill. The sell below reads first as well and expects SELL.
        val bought = trading.state.value.history.first()
        assertTrue(bought.fee > 0.0)
        // The default buy spends 500 USD plus its fee. Cash must fall by exactly that, within
        // 1e-6.
        assertEquals(cash - 500.0 - bought.fee, trading.state.value.cash, 1e-6)
        compose.onNodeWithText("BUY BTCUSD udført", substring = true).assertExists()
        compose.onNodeWithText("gebyr ${"%.2f".format(bought.fee)} USD", substring = true).assertExists()
        // The open quantity is expected with four decimals, taken from the position the buy
        // created.
        compose.onNodeWithText("Open ${"%.4f".format(trading.state.value.positions.getValue("BTCUSD").quantity)}").assertExists()

        compose.onNodeWithText("SELL ALL").performClick()
        app.waitUntil { "BTCUSD" !in trading.state.value.positions }
        val sold = trading.state.value.history.first()
        assertEquals("SELL", sold.side)
        // Only non-negative results get an explicit "+". A negative value carries its minus from
        // the formatter after the dollar sign, for example "P/L +$12.34" against "P/L $-12.34".
        // "%,.2f" adds thousands separators.
        val sign = if (sold.realizedPnl >= 0) "+" else ""
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("P/L $sign$${"%,.2f".format(sold.realizedPnl)}"))
        compose.onNodeWithText("Ingen åben position").assertExists()

        compose.onNode(hasText("BUY") and hasClickAction()).performClick()
        app.waitUntil { "BTCUSD" in trading.state.value.positions }
        // A second position is opened so that "Luk position" is checked as a separate way of
        // closing it.
        compose.onNodeWithText("Luk position").performClick()
        app.waitUntil { "BTCUSD" !in trading.state.value.positions }
    }

    @Test
    fun buyIsOfferedOnlyInPaperModeOnAFreshQuoteWithAtLeastTenInCash() {
        val fresh = MarketQuote("BTCUSD", "Bitcoin", 100.0, 100.5, 100.25, 101.0, 99.0, 0.2, "open", false, 1, "now")
        val market = mutableStateOf(MarketUiState(quotes = mapOf("BTCUSD" to fresh)))
        val trading = mutableStateOf(TradingUiState())
        apps.launch().scenario.onActivity {
            it.setContent {
                G82TradeScreen("BTCUSD", market.value, IntelligenceUiState(), SwingUiState(), trading.value, {}, { _, _, _ -> }, { _, _ -> }, {}, {})
            }
        }
        // Re-queried on each use because every state change below recomposes the screen.
        fun buy() = compose.onNode(hasText("BUY") and hasClickAction())
        buy().assertIsEnabled()
        // The quote is now flagged stale, so BUY is disabled and the wait-for-price message
        // appears.
        market.value = MarketUiState(quotes = mapOf("BTCUSD" to fresh.copy(stale = true)))
        buy().assertIsNotEnabled()
        compose.onNodeWithText("Afventer en gyldig frisk bid/ask-pris").assertExists()
        // The quote is now 31 seconds old but not flagged stale, and BUY must still be refused.
        market.value = MarketUiState(quotes = mapOf("BTCUSD" to fresh.copy(receivedAtMillis = System.currentTimeMillis() - 31_000)))
        buy().assertIsNotEnabled()
        market.value = MarketUiState(quotes = mapOf("BTCUSD" to fresh))
        // A fresh quote in LIVE mode is refused, with a broker message.
        trading.value = TradingUiState(mode = AccountMode.LIVE)
        buy().assertIsNotEnabled()
        compose.onNodeWithText("Real-money broker not connected").assertExists()
        // 9.99 in cash is refused and the reset offer is shown. 10.0 is enabled, so the cash floor
        // is inclusive at 10.
        trading.value = TradingUiState(cash = 9.99)
        buy().assertIsNotEnabled()
        compose.onNodeWithText("Nulstil testkonto til 10.000 USD").assertExists()
        trading.value = TradingUiState(cash = 10.0)
        buy().assertIsEnabled()
        compose.onNodeWithText("10.00 · ", substring = true).assertExists()
    }

    @Test
    fun theAssessmentsLabelledButtonOpensTheSignalsOwnReason() {
        // The signal carries its own reason string, which must stay hidden until the labelled
        // button is tapped.
        val trading = TradingUiState(signals = mapOf("BTCUSD" to AutoSignal("BTCUSD", SignalAction.BUY, 70, 55.0, 2.0, 1.0, "1H trend: EMA20 is above EMA50")))
        apps.launch().scenario.onActivity {
            it.setContent { G82TradeScreen("BTCUSD", MarketUiState(), IntelligenceUiState(), SwingUiState(), trading, {}, { _, _, _ -> }, { _, _ -> }, {}, {}) }
        }
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Hvorfor denne AI-anbefaling?"))
        compose.onNodeWithText("1H trend: EMA20 is above EMA50").assertDoesNotExist()
        compose.onNodeWithText("Hvorfor denne AI-anbefaling?").performClick()
        compose.onNodeWithText("1H trend: EMA20 is above EMA50").assertExists()
    }

    @Test
    fun weeksAndMonthsAggregateDailyCandlesInOrder() {
        // Day i has open i, high i+10, low i−1, close i+0.5 and volume 1. Only day 9 is flagged
        // true.
        val days = (1..9).map { Candle("d$it", it.toDouble(), it + 10.0, it - 1.0, it + 0.5, 1.0, it == 9) }
        // Nine days in periods of 7 give one full bucket, d1 to d7, and one partial bucket, d8 to
        // d9.
        val weeks = aggregateCandles(days, 7)
        assertEquals(listOf("d1", "d8"), weeks.map { it.openTime })
        // Each bucket takes its first open and first time, the highest high (7+10=17), the lowest
        // low (1−1=0), the last close (7.5) and the summed volume (7). The flag comes from the
        // bucket's last day.
        assertEquals(Candle("d1", 1.0, 17.0, 0.0, 7.5, 7.0, false), weeks[0])
        assertEquals(Candle("d8", 8.0, 19.0, 7.0, 9.5, 2.0, true), weeks[1])
        // A period of 1 must return candles equal to the input.
        assertEquals(days, aggregateCandles(days, 1))
    }
}
