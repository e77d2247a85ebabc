/*
 * Each test wraps plain UI state in `mutableStateOf`, passes it with real view models to one sync
 * function, and then waits for the view model's state to change. The two analysis tests finish by
 * comparing the exact set of analysed symbols.
 */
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
    /**
     * Five symbols that appear in both analysis tests' expected sets. In the briefing test they
     * are analysed even though no idea names them.
     */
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
        // GBPUSD comes first with 54, one below the score in the test's name. The 13 symbols after
        // it all score exactly 55.
        val ranked = listOf(candidate("GBPUSD", 54)) + (base + listOf("SOLUSD", "XRPUSD", "USDJPY", "XAGUSD", "AAPL", "NVDA", "TSLA", "MSFT"))
            .map { candidate(it, 55) }
        syncScanner(mutableStateOf(MarketUiState(scannerCandidates = ranked)), intelligence, SwingViewModel())
        // Of the 13 candidates at 55, the first 12 in list order are expected. MSFT, the 13th, is
        // left out, and so is GBPUSD.
        val expected = base + listOf("SOLUSD", "XRPUSD", "USDJPY", "XAGUSD", "AAPL", "NVDA", "TSLA")
        waitFor { intelligence.state.value.analyses.keys.containsAll(expected) }
        // Both sides are sets, so order is ignored but any extra or missing symbol fails.
        assertEquals(expected, intelligence.state.value.analyses.keys)
    }

    @Test
    fun onlyEightStrongTradableIdeasOfAFinishedBriefingAreWatched() = runBlocking {
        TestServers.market
        val intelligence = IntelligenceViewModel()
        fun idea(symbol: String, stance: String, confidence: Int) = GlobalResearchIdea(symbol, stance, confidence, "1-3d", "", "", "", true)
        val strong = listOf("SOLUSD", "XRPUSD", "GBPUSD", "USDJPY", "XAGUSD", "AAPL", "NVDA", "TSLA", "US500")
        // Each of the first four ideas differs from the strong ones: MSFT has confidence 69
        // instead of 70, DE40 has stance WAIT, XXX has no matching asset, and us100 is written in
        // lowercase while the asset is US100.
        val ideas = listOf(idea("MSFT", "BUY", 69), idea("DE40", "WAIT", 90), idea("XXX", "BUY", 90), idea("us100", "BUY", 90)) + strong.map { idea(it, "BUY", 70) }
        val assets = (strong + listOf("MSFT", "DE40", "US100")).map { MarketAsset(it, it, "Stock", "NASDAQ") }
        fun sync(research: GlobalResearchUiState, market: MarketUiState) =
            runBlocking { syncAvailableAssets(mutableStateOf(research), mutableStateOf(market), MarketViewModel(), intelligence, SwingViewModel()) }
        // The first sync has assets but no `generatedAt`, and the second has `generatedAt` but no
        // assets. After both, only the base symbols are analysed.
        sync(GlobalResearchUiState(ideas = ideas), MarketUiState(availableAssets = assets))
        sync(GlobalResearchUiState(ideas = ideas, generatedAt = "2026-12-13T08:00:00Z"), MarketUiState())
        waitFor { intelligence.state.value.analyses.isNotEmpty() }
        assertEquals(base, intelligence.state.value.analyses.keys)
        // With both `generatedAt` and assets, the nine strong ideas become the first eight in list
        // order, so US500, the ninth, is left out. TSLA is the eighth, so its arrival marks the
        // sync as done.
        sync(GlobalResearchUiState(ideas = ideas, generatedAt = "2026-12-13T08:00:00Z"), MarketUiState(availableAssets = assets))
        waitFor { "TSLA" in intelligence.state.value.analyses }
        assertEquals(base + strong.take(8), intelligence.state.value.analyses.keys)
    }
}
