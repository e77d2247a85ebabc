/*
 * Builds the app's root Compose screen. It obtains six view models, collects their state flows,
 * and keeps UI-local state for the current tab, the selected symbol and a dismissed AI activity
 * id. Keyed launched effects pass fresh state between view models whenever refresh timestamps,
 * position keys, scanner candidates, execution mode, research generation time or the asset count
 * change. A scaffold shows the bottom bar and the tab content, which gets the state holders
 * themselves so it can both read and write them. watchAndOpen ties choosing a symbol to watching
 * it in three view models and opening the Trade tab.
 */
package dk.belrabex.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

import dk.belrabex.ai.data.G82ChatViewModel
import dk.belrabex.ai.data.GlobalResearchViewModel
import dk.belrabex.ai.data.IntelligenceViewModel
import dk.belrabex.ai.data.MarketViewModel
import dk.belrabex.ai.data.SwingViewModel
import dk.belrabex.ai.data.TradingViewModel
import dk.belrabex.ai.ui.g82Bg
import dk.belrabex.ai.ui.G82Tab
import dk.belrabex.ai.ui.G82BottomBar
import dk.belrabex.ai.ui.BelraBexTheme

/**
 * An object that implements a composable function type, so BelraBexApp can call it like a
 * composable lambda inside the theme.
 */
private object BelraBexAppContent : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so
        // recomposition reuses the same object instead of creating a new one.
        val marketViewModel: MarketViewModel = viewModel()
        val intelligenceViewModel: IntelligenceViewModel = viewModel()
        val swingViewModel: SwingViewModel = viewModel()
        val tradingViewModel: TradingViewModel = viewModel()
        val globalResearchViewModel: GlobalResearchViewModel = viewModel()
        val chatViewModel: G82ChatViewModel = viewModel()
        // Each State is passed on whole rather than unwrapped, so only composables that read
        // .value recompose when a flow emits.
        val marketState = marketViewModel.state.collectAsState()
        val intelligenceState = intelligenceViewModel.state.collectAsState()
        val swingState = swingViewModel.state.collectAsState()
        val tradingState = tradingViewModel.state.collectAsState()
        val globalResearchState = globalResearchViewModel.state.collectAsState()
        val chatState = chatViewModel.state.collectAsState()
        // remember keeps these values across recomposition but not across activity recreation,
        // when they fall back to Home and "BTCUSD".
        val current = remember { mutableStateOf(G82Tab.Home) }
        val selectedSymbol = remember { mutableStateOf("BTCUSD") }
        // Null means no AI activity has been dismissed yet.
        val dismissedAiActivityId = remember { mutableStateOf<Long?>(null) }
        // Each LaunchedEffect runs once on first composition, then cancels and restarts whenever
        // any of its keys differs from the last value.
        LaunchedEffect(marketState.value.lastRefreshMillis) {
            syncMarketPrices(tradingViewModel, marketState)
        }
        LaunchedEffect(intelligenceState.value.lastRefreshMillis) {
            syncIntelligence(tradingViewModel, intelligenceState)
        }
        // A new refresh timestamp from either source reruns the combined sync.
        LaunchedEffect(swingState.value.lastRefreshMillis, globalResearchState.value.lastRefreshMillis) {
            syncSwingAndResearch(tradingViewModel, swingState, globalResearchState)
        }
        // Keyed on the key set only, so a change inside an existing position does not rerun this;
        // opening or closing a symbol does.
        LaunchedEffect(tradingState.value.positions.keys) {
            syncPositions(tradingState, marketViewModel, intelligenceViewModel, swingViewModel)
        }
        LaunchedEffect(marketState.value.scannerCandidates) {
            syncScanner(marketState, intelligenceViewModel, swingViewModel)
        }
        LaunchedEffect(tradingState.value.executionMode) {
            syncExecutionMode(globalResearchViewModel, tradingState)
        }
        // Reruns when research is regenerated or the asset count changes; swapping assets while
        // the count stays the same does not trigger it.
        LaunchedEffect(globalResearchState.value.generatedAt, marketState.value.availableAssets.size) {
            syncAvailableAssets(
                globalResearchState,
                marketState,
                marketViewModel,
                intelligenceViewModel,
                swingViewModel
            )
        }
        // The bottom bar's callback writes the tab state, which recomposes the content with the
        // new tab.
        Scaffold(
            modifier = Modifier.fillMaxSize().background(g82Bg),
            containerColor = g82Bg,
            bottomBar = { G82BottomBar(current.value) { current.value = it } },
            content = { innerPadding: PaddingValues ->
                MainTabContent(
                    marketViewModel,
                    intelligenceViewModel,
                    swingViewModel,
                    tradingViewModel,
                    chatViewModel,
                    marketState,
                    intelligenceState,
                    swingState,
                    globalResearchState,
                    tradingState,
                    current,
                    selectedSymbol,
                    chatState,
                    dismissedAiActivityId
                )(innerPadding)
            }
        )
    }
}

// Selects the symbol, starts watching it everywhere and switches to the Trade tab.
fun watchAndOpen(
    marketViewModel: MarketViewModel,
    intelligenceViewModel: IntelligenceViewModel,
    swingViewModel: SwingViewModel,
    selectedSymbol: MutableState<String>,
    current: MutableState<G82Tab>,
    symbol: String
) {
    // These are snapshot state writes; composables that read them recompose on the next frame.
    selectedSymbol.value = symbol
    marketViewModel.watchSymbol(symbol)
    intelligenceViewModel.watchSymbol(symbol)
    swingViewModel.watchSymbol(symbol)
    // The tab switch comes after the symbol is set and watched.
    current.value = G82Tab.Trade
}

@Composable
fun BelraBexApp() = BelraBexTheme { BelraBexAppContent() }
