package dk.belrabex.ai

import androidx.compose.runtime.mutableStateOf
import dk.belrabex.ai.data.ExecutionMode
import dk.belrabex.ai.data.GlobalResearchIdea
import dk.belrabex.ai.data.GlobalResearchUiState
import dk.belrabex.ai.data.GlobalResearchViewModel
import dk.belrabex.ai.data.IntelligenceViewModel
import dk.belrabex.ai.data.MarketAsset
import dk.belrabex.ai.data.MarketScannerCandidate
import dk.belrabex.ai.data.MarketUiState
import dk.belrabex.ai.data.MarketViewModel
import dk.belrabex.ai.data.SwingViewModel
import dk.belrabex.ai.data.TradingUiState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of the shell's sync effects, run against real view models and the replacement servers. */
@RunWith(RobolectricTestRunner::class)
class ShellEffectsTest {
    private val base = setOf("BTCUSD", "ETHUSD", "EURUSD", "XAUUSD", "UKOIL")

    @Test
    fun researchRunsRapidOnlyForRapidAuto() = runBlocking {
        TestServers.research
        val research = GlobalResearchViewModel()
        val trading = mutableStateOf(TradingUiState(executionMode = ExecutionMode.FULL_AUTO))
        syncExecutionMode(research, trading)
        waitFor { research.state.value.model.endsWith("(normal)") }
        trading.value = TradingUiState(executionMode = ExecutionMode.RAPID_AUTO)
        syncExecutionMode(research, trading)
        waitFor { research.state.value.model.endsWith("(rapid)") }
    }

    @Test
    fun scannerHandsOnAtMostTwelveCandidatesScoringAtLeast55() = runBlocking {
        TestServers.market
        val intelligence = IntelligenceViewModel()
        fun candidate(symbol: String, score: Int) = MarketScannerCandidate(symbol, symbol, "Stock", 1.0, 0.0, score, 0L)
        val ranked = listOf(candidate("GBPUSD", 54)) + (base + listOf("SOLUSD", "XRPUSD", "USDJPY", "XAGUSD", "AAPL", "NVDA", "TSLA", "MSFT"))
            .map { candidate(it, 55) }
        syncScanner(mutableStateOf(MarketUiState(scannerCandidates = ranked)), intelligence, SwingViewModel())
        val expected = base + listOf("SOLUSD", "XRPUSD", "USDJPY", "XAGUSD", "AAPL", "NVDA", "TSLA")
        waitFor { intelligence.state.value.analyses.keys.containsAll(expected) }
        assertEquals(expected, intelligence.state.value.analyses.keys)
    }

    @Test
    fun onlyStrongTradableIdeasOfAFinishedBriefingAreWatched() = runBlocking {
        TestServers.market
        val intelligence = IntelligenceViewModel()
        fun idea(symbol: String, stance: String, confidence: Int) = GlobalResearchIdea(symbol, stance, confidence, "1-3d", "", "", "", true)
        val ideas = listOf(idea("AAPL", "BUY", 70), idea("NVDA", "WAIT", 90), idea("MSFT", "BUY", 69), idea("XXX", "BUY", 90), idea("tsla", "BUY", 90))
        val market = mutableStateOf(MarketUiState(availableAssets = listOf("AAPL", "NVDA", "MSFT", "TSLA").map { MarketAsset(it, it, "Stock", "NASDAQ") }))
        val research = mutableStateOf(GlobalResearchUiState(ideas = listOf(idea("TSLA", "BUY", 90))))
        syncAvailableAssets(research, market, MarketViewModel(), intelligence, SwingViewModel())
        research.value = GlobalResearchUiState(ideas = ideas, generatedAt = "2026-12-13T08:00:00Z")
        syncAvailableAssets(research, market, MarketViewModel(), intelligence, SwingViewModel())
        waitFor { "AAPL" in intelligence.state.value.analyses }
        assertEquals(base + "AAPL", intelligence.state.value.analyses.keys)
    }
}
