/*
 * Drives the home tab end to end and checks one pure helper. The screen test launches the app
 * through AppRule, waits until the market and intelligence view models hold the data the screen
 * needs, switches to manual, then places a paper buy straight through the trading view model. It
 * then asserts on the rendered texts and scrolls the single scrollable list through its sections.
 * It ends by tapping a symbol. The second test pins the open P/L percentage arithmetic of
 * homePnlPct.
 */
package dk.belrabex.ai.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import dk.belrabex.ai.data.IntelligenceViewModel
import dk.belrabex.ai.data.MarketViewModel
import dk.belrabex.ai.data.TradingViewModel
import dk.belrabex.ai.AppRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp-xhdpi")
class HomeTabTest {
    @get:Rule
    val apps = AppRule()
    private val compose get() = apps.compose

    @Test
    fun homeShowsAccountQuotesAndAPaperPositionAndOpensTradeOnATappedSymbol() {
        val app = apps.launch()
        val market = app.viewModel<MarketViewModel>()
        val trading = app.viewModel<TradingViewModel>()
        val intelligence = app.viewModel<IntelligenceViewModel>()
        // Both conditions are needed: the buy below prices XAUUSD from its quote, and the scroll
        // below targets the name of the first upcoming event.
        app.waitUntil { market.state.value.quotes.containsKey("XAUUSD") && intelligence.state.value.upcomingEvents.isNotEmpty() }
        app.manual()
        // A 500 USD paper buy. From a 10,000 balance, the expected "$9,499.50" is 500 spent plus
        // 0.50 more taken off.
        trading.buy("XAUUSD", market.state.value.quotes["XAUUSD"], 500.0)
        compose.waitForIdle()
        compose.onNodeWithText("Test Account").assertExists()
        compose.onNodeWithText("Fri paper cash $9,499.50").assertExists()
        // Scanner progress is read from state at assertion time, so the expected text matches
        // whatever count the scan has reached rather than a fixed number.
        val scanned = market.state.value
        compose.onNodeWithText("Scanning ${scanned.scannerProgress}/${scanned.scannerTotal} markets", substring = true).assertExists()
        val list = compose.onNode(hasScrollAction())
        list.performScrollToNode(hasText(intelligence.state.value.upcomingEvents.first().name))
        list.performScrollToNode(hasText("Åbne positioner"))
        list.performScrollToNode(hasText("Manuel handel"))
        list.performScrollToNode(hasText("Live market data"))
        // Taps the first EURUSD node. Afterwards exactly two nodes must carry the full name "Euro
        // vs US Dollar".
        compose.onAllNodesWithText("EURUSD")[0].performClick()
        compose.waitForIdle()
        assertEquals(2, compose.onAllNodesWithText("Euro vs US Dollar").fetchSemanticsNodes().size)
    }

    @Test
    fun openPnlPercentIsMeasuredAgainstTheCostOfTheOpenPositions() {
        // The percentage is P/L divided by open cost times 100: 25 / 1,000 gives 2.5, and −50 /
        // 500 gives −10. A zero cost yields exactly 0 instead of a division by zero.
        assertEquals(2.5, homePnlPct(25.0, 1_000.0), 1e-9)
        assertEquals(-10.0, homePnlPct(-50.0, 500.0), 1e-9)
        assertEquals(0.0, homePnlPct(0.0, 0.0), 0.0)
    }
}
