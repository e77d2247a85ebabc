/*
 * Launches the app through AppRule and waits until the trading engine has signals for BTCUSD and
 * XAUUSD and a rapid edge other than 0. It then checks the home screen's market status and quotes.
 * Finally it clicks through Markeder, AI Chat and Mere and back to Hjem, checking one known text
 * on each tab.
 */
package dk.belrabex.ai

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dk.belrabex.ai.data.TradingViewModel
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp-xhdpi")
class AppStartTest {
    @get:Rule
    val apps = AppRule()
    private val compose get() = apps.compose

    @Test
    fun startShowsHomeWithLiveQuotesSwitchesTabsAndFeedsTheEngine() {
        val app = apps.launch()
        val trading = app.viewModel<TradingViewModel>()
        // `containsAll` allows other symbols too. The `any` check needs at least one edge that is
        // not 0.0, so the UI checks run only after the engine has real output.
        app.waitUntil { trading.state.value.signals.keys.containsAll(listOf("BTCUSD", "XAUUSD")) && trading.state.value.rapidEdgePct.values.any { it != 0.0 } }
        compose.waitForIdle()
        // Market Status may sit below the visible part of the 1000 dp screen, so the list is
        // scrolled to it first.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Market Status"))
        compose.onNodeWithText("Live market data").assertExists()
        assertTrue(compose.onAllNodesWithText("BTCUSD").fetchSemanticsNodes().isNotEmpty())

        compose.onNodeWithText("Markeder").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Alle markeder").assertExists()
        compose.onNodeWithText("AI Chat").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Spørg G82 om markedet...").assertExists()
        compose.onNodeWithText("Mere").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("AI & Strategi").assertExists()
        compose.onNodeWithText("Hjem").performClick()
        compose.waitForIdle()
        // Matches on a substring because the text also holds the cash amount.
        compose.onNodeWithText("Fri paper cash", substring = true).assertExists()
    }
}
