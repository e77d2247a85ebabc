/*
 * Tests the "Mere" settings tab by clicking its controls and reading the effect back from
 * TradingViewModel state. openMore brings the app to that tab with quotes loaded and execution set
 * to manual. click and stepper then operate on the tab's single scrollable list by visible text.
 * The first test walks execution mode, risk steps, the account switch and the paper reset. The
 * second test pushes each limit past its bounds and checks that LIVE mode refuses the automatic
 * modes.
 */
package dk.belrabex.ai.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import dk.belrabex.ai.LaunchedApp
import dk.belrabex.ai.data.AccountMode
import dk.belrabex.ai.data.ExecutionMode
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
class MoreTabTest {
    @get:Rule
    val apps = AppRule()
    private val compose get() = apps.compose

    /**
     * Returns the launched app together with its TradingViewModel, whose type is inferred from the
     * Pair in the return type. "Mere" is tapped through its last matching node.
     */
    private fun openMore(): Pair<LaunchedApp, TradingViewModel> {
        val app = apps.launch()
        val market = app.viewModel<MarketViewModel>()
        app.waitUntil { market.state.value.quotes.isNotEmpty() }
        app.manual()
        compose.onAllNodesWithText("Mere").onLast().performClick()
        return app to app.viewModel()
    }

    /**
     * Scrolls until the text is composed, then taps the first match. The first match is taken
     * because some labels appear more than once.
     */
    private fun click(text: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        compose.onAllNodesWithText(text).onFirst().performClick()
        compose.waitForIdle()
    }

    /**
     * Several rows share "+" and "−" buttons, so the button is picked by position. The first sign
     * node whose vertical centre falls inside the label's top..bottom bounds is treated as
     * belonging to that row. If no node lines up, indexOfFirst returns −1 and the click fails.
     */
    private fun stepper(label: String, sign: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(label))
        val row = compose.onNodeWithText(label).fetchSemanticsNode().boundsInRoot
        compose.onAllNodesWithText(sign).fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in row.top..row.bottom }
            .let { compose.onAllNodesWithText(sign)[it].performClick() }
        compose.waitForIdle()
    }

    @Test
    fun settingsChangeTheEngineAndShowOnScreen() {
        val (app, trading) = openMore()
        click("AI & Strategi")
        click("Semi")
        // Dismisses any decision dialog before the mode is read or further controls are clicked.
        app.dismissDecisions()
        assertEquals(ExecutionMode.SEMI_AUTO, trading.state.value.executionMode)

        click("+ Risk")
        click("+ Slots")
        stepper("Max Daily Loss", "+")
        // The expected values after one "+ Risk", one "+ Slots" and one Max Daily Loss "+": 1.25%
        // position size, 4 slots and 2.5% daily loss.
        with(trading.state.value) { assertEquals(listOf(1.25, 4.0, 2.5), listOf(positionSizePct, maxOpenPositions.toDouble(), maxDailyLossPct)) }
        compose.onAllNodesWithText("1.25%").onFirst().assertExists()
        compose.onAllNodesWithText("2.5%").onFirst().assertExists()

        // Switching to real money forces execution back to MANUAL, and Semi-Auto is shown as
        // locked.
        click("Rigtige penge")
        assertEquals(AccountMode.LIVE, trading.state.value.mode)
        assertEquals(ExecutionMode.MANUAL, trading.state.value.executionMode)
        compose.onNodeWithText("Semi-Auto 🔒").assertExists()
        click("Testkonto")
        assertEquals(AccountMode.PAPER, trading.state.value.mode)

        // A 2,000 USD paper buy ensures the reset has a position and spent cash to undo.
        trading.buy("BTCUSD", app.viewModel<MarketViewModel>().state.value.quotes["BTCUSD"], 2_000.0)
        click("Nulstil testkonto")
        assertEquals(10_000.0, trading.state.value.cash, 0.0)
        assertEquals(emptyMap<String, Any>(), trading.state.value.positions)
        compose.onAllNodesWithText("$10,000.00").assertCountEquals(2) // equity and cash
    }

    @Test
    fun limitsStayInsideTheirBoundsAndLiveLocksTheAutoModes() {
        val (app, trading) = openMore()
        // Sets each limit to the value that the next assertion expects to survive a "+" press: 10%
        // daily loss, 5 positions, 5% size. This shows the steppers stop at these upper bounds.
        trading.updateRisk(10.0, 5, 5.0, null)
        compose.waitForIdle()
        listOf("Max Daily Loss", "Max Open Positions", "Position Size").forEach { stepper(it, "+") }
        with(trading.state.value) { assertEquals(listOf(10.0, 5.0, 5.0), listOf(maxDailyLossPct, maxOpenPositions.toDouble(), positionSizePct)) }
        trading.updateRisk(0.5, 1, 0.25, null)
        compose.waitForIdle()
        // The label is the Unicode minus sign, so a hyphen would not match. The expected results
        // mark the lower bounds: 0.5% daily loss, 1 position, 0.25% size.
        listOf("Max Daily Loss", "Max Open Positions", "Position Size").forEach { stepper(it, "−") }
        click("− Risk")
        with(trading.state.value) { assertEquals(listOf(0.5, 1.0, 0.25), listOf(maxDailyLossPct, maxOpenPositions.toDouble(), positionSizePct)) }

        // In LIVE mode, tapping the locked Semi-Auto and then Auto must leave execution at MANUAL
        // and set the Danish notice.
        click("Rigtige penge")
        click("Semi-Auto 🔒")
        click("AI & Strategi")
        click("Auto")
        app.dismissDecisions()
        assertEquals(ExecutionMode.MANUAL, trading.state.value.executionMode)
        assertEquals("LIVE-konto: kun Manual er tilladt", trading.state.value.notice)
    }
}
