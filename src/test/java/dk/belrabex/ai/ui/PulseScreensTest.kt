/*
 * Renders two screens directly from hand-built state instead of navigating the app. Each test
 * calls setContent on the launched activity with a fixed or mutable state. It then checks what the
 * composables compute or do with that state. The strategy test pins hit rate, win rate and profit
 * factor from chosen fills and predictions. The chip test changes the caller's symbol list while
 * the screen is live and checks the selection and watch callbacks.
 */
package dk.belrabex.ai.ui

import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import dk.belrabex.ai.AppRule
import dk.belrabex.ai.data.MarketUiState
import dk.belrabex.ai.data.SignalAction
import dk.belrabex.ai.data.SignalPrediction
import dk.belrabex.ai.data.TradeFill
import dk.belrabex.ai.data.TradingUiState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp-xhdpi")
class PulseScreensTest {
    @get:Rule
    val apps = AppRule()
    private val compose get() = apps.compose

    @Test
    fun strategyScreenScoresClosedTradesAndForecasts() {
        // The id is built from side plus P/L, so each of the four fills gets its own id while
        // every other field stays equal.
        fun fill(side: String, pnl: Double) = TradeFill(side + pnl, "BTCUSD", side, 1.0, 100.0, 0.1, 0L, pnl, "MANUAL")
        // The id combines the evaluation time and the outcome, so all four predictions differ.
        fun prediction(evaluatedAt: Long, correct: Boolean) = SignalPrediction("p$evaluatedAt$correct", "BTCUSD", SignalAction.BUY, 70, 70, 100.0, 0L, "", evaluatedAt, correct = correct)
        val trading = TradingUiState(
            history = listOf(fill("SELL", 300.0), fill("SELL", -150.0), fill("SELL", 0.0), fill("BUY", 0.0)),
            predictions = listOf(prediction(1, true), prediction(2, true), prediction(3, false), prediction(0, false)),
        )
        // Replaces the activity content with StrategyScreen alone, with no-op callbacks, so only
        // the given trading state feeds the figures.
        apps.launch().scenario.onActivity { it.setContent { StrategyScreen(trading, MarketUiState(), {}, {}, { _, _, _, _ -> }, {}) } }
        val list = compose.onNode(hasScrollAction())
        list.performScrollToNode(hasText("Træfsikkerhed"))
        compose.onNodeWithText("66.7%").assertExists() // 2 of 3 evaluated, the pending one left out
        list.performScrollToNode(hasText("Profit factor"))
        compose.onNodeWithText("33.3%").assertExists() // 1 win in 3 sales; break-even is no win
        compose.onNodeWithText("2.00").assertExists() // 300 won / 150 lost
    }

    @Test
    fun quickSymbolChipsFollowTheCallersListAndSelectAndWatchOnTap() {
        // Held in Compose state so that reassigning the list below recomposes the chips without
        // relaunching.
        val quickSymbols = mutableStateOf(listOf("BTCUSD", "ETHUSD"))
        val watched = mutableListOf<String>()
        val symbol = mutableStateOf("BTCUSD")
        apps.launch().scenario.onActivity {
            it.setContent {
                // The map supplies the chip labels ETH and Nvidia. XAUUSD has no entry and must
                // still appear as its symbol.
                LazyColumn { item { TradeScreenItem({ watched += it }, MarketUiState(), mutableStateOf(false), quickSymbols.value, symbol, mapOf("ETHUSD" to "ETH", "NVDA" to "Nvidia")) } }
            }
        }
        compose.onNodeWithText("ETH").assertExists()
        // The new list drops ETHUSD, so the ETH chip must disappear on recomposition.
        quickSymbols.value = listOf("BTCUSD", "XAUUSD", "NVDA")
        compose.onNodeWithText("ETH").assertDoesNotExist()
        // One tap must both select NVDA through the shared symbol state and pass NVDA exactly once
        // to the watch callback.
        compose.onNodeWithText("Nvidia").performClick()
        assertEquals("NVDA", symbol.value)
        assertEquals(listOf("NVDA"), watched)
        compose.onNodeWithText("XAUUSD").assertExists()
    }
}
