/*
 * Covers four screens: the markets search, filter and watch flow; the chat round trip; the
 * opportunities list; and the decision dialog. A last test checks opportunity ranking without any
 * UI. The UI tests share one pattern. Each launches the app, polls view model state until the data
 * the screen depends on exists, calls manual, and then drives the screen by visible text. Chat
 * answers come from the chat server. It replies with "(<mode> mode, <n> earlier messages)"
 * followed by the context rows for the symbols the question names.
 */
package dk.belrabex.ai.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import dk.belrabex.ai.data.G82ChatViewModel
import dk.belrabex.ai.data.IndicatorSet
import dk.belrabex.ai.data.IntelligenceUiState
import dk.belrabex.ai.data.IntelligenceViewModel
import dk.belrabex.ai.data.MarketAnalysis
import dk.belrabex.ai.data.MarketViewModel
import dk.belrabex.ai.data.SignalAction
import dk.belrabex.ai.data.SwingUiState
import dk.belrabex.ai.data.TradingUiState
import dk.belrabex.ai.data.TradingViewModel
import dk.belrabex.ai.data.buildOpportunities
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
class MarketsChatOpportunitiesTest {
    @get:Rule
    val apps = AppRule()
    private val compose get() = apps.compose

    /**
     * Counting matches lets a test assert absence as 0 without the failure that a single-node
     * lookup throws when nothing matches.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun marketsSearchesFiltersAndStarsWithoutLeavingTheTab() {
        val app = apps.launch()
        val market = app.viewModel<MarketViewModel>()
        val intelligence = app.viewModel<IntelligenceViewModel>()
        app.waitUntil { market.state.value.availableAssets.isNotEmpty() && intelligence.state.value.analyses.isNotEmpty() }
        app.manual()
        compose.onNodeWithText("Markeder").performClick()
        // The tab has one editable field, so hasSetTextAction finds the search box. "silver" must
        // leave the silver asset and drop Microsoft.
        compose.onNode(hasSetTextAction()).performTextInput("silver")
        compose.waitForIdle()
        assertEquals(1, count("Silver vs US Dollar"))
        assertEquals(0, count("Microsoft Corporation"))
        compose.onNode(hasSetTextAction()).performTextClearance()
        // The search is cleared first so that only the "Stock" filter decides the list. That
        // filter flips the result: Microsoft in, silver out.
        compose.onAllNodesWithText("Stock")[0].performClick()
        compose.waitForIdle()
        assertEquals(1, count("Microsoft Corporation"))
        assertEquals(0, count("Silver vs US Dollar"))
        // Stars the second visible row. Waiting for an MSFT quote afterwards ties watching a
        // symbol to its quote arriving in market state, and the tab must still be showing.
        compose.onAllNodesWithContentDescription("Watch")[1].performClick()
        app.waitUntil { market.state.value.quotes.containsKey("MSFT") }
        compose.onNodeWithText("Alle markeder").assertExists()
    }

    @Test
    fun chatSendsAQuestionAndShowsTheAnswer() {
        val app = apps.launch()
        val chat = app.viewModel<G82ChatViewModel>()
        val intelligence = app.viewModel<IntelligenceViewModel>()
        app.waitUntil { intelligence.state.value.analyses.isNotEmpty() }
        app.manual()
        // "AI Chat" matches more than one node, and the last match is the one that is tapped.
        compose.onAllNodesWithText("AI Chat").onLast().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Hvad med BTCUSD?")
        compose.onNodeWithText("➤").performClick()
        // Three messages and a cleared sending flag mark the reply as complete. Only then are the
        // error and the answer checked.
        app.waitUntil { chat.state.value.messages.size == 3 && !chat.state.value.sending }
        assertEquals(null, chat.state.value.error)
        // The question names BTCUSD, so the answer carries the context row that starts with
        // "BTCUSD: ". "0 earlier messages" shows the first question was sent with an empty
        // history.
        compose.onNodeWithText("BTCUSD: ", substring = true).assertExists()
        compose.onNodeWithText("mode, 0 earlier messages", substring = true).assertExists()
    }

    @Test
    fun opportunitiesListsACandidateAndOpensIt() {
        val app = apps.launch()
        val intelligence = app.viewModel<IntelligenceViewModel>()
        // Waits until at least five analyses exist before looking for "See all" on the home list.
        app.waitUntil { intelligence.state.value.analyses.size >= 5 }
        app.manual()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("See all"))
        compose.onNodeWithText("See all").performClick()
        compose.onNodeWithText("AI Muligheder").assertExists()
        // The "All" filter is chosen first, so the candidate labelled "01" is present. Opening it
        // must land on a trade screen that offers "SELL ALL".
        compose.onNodeWithText("All").performClick()
        compose.waitForIdle()
        val first = compose.onAllNodesWithText("01")
        first[0].performClick()
        compose.waitForIdle()
        compose.onNodeWithText("SELL ALL").assertExists()
    }

    @Test
    fun theDecisionDialogShowsTheEnginesActivityUntilDismissed() {
        val app = apps.launch()
        val trading = app.viewModel<TradingViewModel>()
        val intelligence = app.viewModel<IntelligenceViewModel>()
        app.waitUntil { intelligence.state.value.analyses.isNotEmpty() && trading.state.value.signals.isNotEmpty() }
        app.manual()
        // Runs bootstrapMypeScan directly on the view model. Its completion must raise the
        // decision dialog, and "Luk" must remove every "AI BESLUTNING" node.
        trading.bootstrapMypeScan()
        compose.waitForIdle()
        compose.onNodeWithText("Scanning gennemført").assertExists()
        compose.onNodeWithText("AI BESLUTNING").assertExists()
        compose.onNodeWithText("Luk").performClick()
        compose.waitForIdle()
        assertEquals(0, count("AI BESLUTNING"))
    }

    @Test
    fun candidatesAreOrderedBuyFirstThenByBuyScore() {
        // Only symbol, action and score vary between candidates. The indicator sets and every
        // other argument are identical, so ranking can depend only on those three.
        fun analysis(symbol: String, action: SignalAction, score: Int) = MarketAnalysis(
            symbol, action, score, 60, 0.5, "", IndicatorSet(1.0, 1.0, 50.0, 20.0, 1.0, 0.0, 1.0, 2.0),
            IndicatorSet(1.0, 1.0, 50.0, 20.0, 1.0, 0.0, 1.0, 2.0), emptyList(), emptyList(), emptyList(), emptyList(), 0L,
        )
        val intelligence = IntelligenceUiState(analyses = listOf(
            analysis("SELLY", SignalAction.SELL, 20), analysis("HOLDY", SignalAction.HOLD, 90),
            analysis("BUYLOW", SignalAction.BUY, 60), analysis("BUYHIGH", SignalAction.BUY, 85),
        ).associateBy { it.symbol })
        // Empty swing and trading states isolate ranking to the analyses. BUYHIGH (85) comes
        // before BUYLOW (60), then HOLDY, then SELLY. HOLDY's 90 does not lift it above the buys,
        // so action is sorted before score.
        val ranked = buildOpportunities(intelligence, SwingUiState(), TradingUiState())
        assertEquals(listOf("BUYHIGH", "BUYLOW", "HOLDY", "SELLY"), ranked.map { it.symbol })
        // The top two are both BUYs (85 and 60), so their derived buyScore must also be strictly
        // ordered.
        assertTrue(ranked.first().buyScore > ranked[1].buyScore)
    }
}
