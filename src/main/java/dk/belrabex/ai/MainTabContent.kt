/*
 * Routes the app's main area to one screen for the selected tab, and shows the latest AI activity
 * as a dialog above whichever tab is open. The view models and state holders are passed in once
 * through the constructor. invoke reads their current values on each composition and hands each
 * screen plain snapshots plus callbacks. Screens change tab by writing to current, and symbol
 * choices go through watchAndOpen together with selectedSymbol and current. The dismissed activity
 * id is shared state, so a dismissed dialog stays hidden across tab switches until an activity
 * with another id arrives.
 */
package dk.belrabex.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.PaddingValues
import dk.belrabex.ai.data.ExecutionMode
import dk.belrabex.ai.data.G82ChatUiState
import dk.belrabex.ai.data.G82ChatViewModel
import dk.belrabex.ai.data.GlobalResearchUiState
import dk.belrabex.ai.data.IntelligenceUiState
import dk.belrabex.ai.data.IntelligenceViewModel
import dk.belrabex.ai.data.MarketUiState
import dk.belrabex.ai.data.MarketViewModel
import dk.belrabex.ai.data.SwingUiState
import dk.belrabex.ai.data.SwingViewModel
import dk.belrabex.ai.data.TradingUiState
import dk.belrabex.ai.data.TradingViewModel
import dk.belrabex.ai.ui.G82AiDecisionDialog
import dk.belrabex.ai.ui.G82Tab
import dk.belrabex.ai.ui.G82ChatScreenV18
import dk.belrabex.ai.ui.G82HomeScreenV18
import dk.belrabex.ai.ui.G82MarketsScreenV18
import dk.belrabex.ai.ui.G82MoreScreenV18
import dk.belrabex.ai.ui.G82OpportunityScreen
import dk.belrabex.ai.ui.G82TradeScreenV18
import dk.belrabex.ai.ui.g82Bg

/**
 * Holds the view models, which are used only inside callbacks, and State handles rather than plain
 * values, so each composition reads fresh data. current and selectedSymbol are mutable because the
 * callbacks write to them.
 */
internal class MainTabContent(
    private val marketViewModel: MarketViewModel,
    private val intelligenceViewModel: IntelligenceViewModel,
    private val swingViewModel: SwingViewModel,
    private val tradingViewModel: TradingViewModel,
    private val chatViewModel: G82ChatViewModel,
    private val marketState: State<MarketUiState>,
    private val intelligenceState: State<IntelligenceUiState>,
    private val swingState: State<SwingUiState>,
    private val globalResearchState: State<GlobalResearchUiState>,
    private val tradingState: State<TradingUiState>,
    private val current: MutableState<G82Tab>,
    private val selectedSymbol: MutableState<String>,
    private val chatState: State<G82ChatUiState>,
    private val dismissedAiActivityId: MutableState<Long?>
) {
    /**
     * Because invoke is an operator, the instance is called like a composable function, for
     * example content(innerPadding), by the host that supplies the padding.
     */
    @Composable
    operator fun invoke(
        innerPadding: PaddingValues
    ) {
        // innerPadding is applied before the background, so the g82Bg colour is drawn only inside
        // the padded area.
        Box(
            Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(g82Bg),
            contentAlignment = Alignment.TopStart,
        ) {
            // Reading current.value here subscribes this composition to it, so any callback that
            // assigns a tab causes recomposition with the new screen.
            when (current.value) {
                // Home receives four states but not global research. Its shortcuts only set the
                // tab, while a watched symbol is passed to watchAndOpen.
                G82Tab.Home -> G82HomeScreenV18(
                    market = marketState.value,
                    intelligence = intelligenceState.value,
                    swing = swingState.value,
                    trading = tradingState.value,
                    onOpenOpportunities = { current.value = G82Tab.Opportunities },
                    onOpenChat = { current.value = G82Tab.Chat },
                    onWatchSymbol = { symbol ->
                        watchAndOpen(
                            marketViewModel,
                            intelligenceViewModel,
                            swingViewModel,
                            selectedSymbol,
                            current,
                            symbol
                        )
                    },
                )

                // Markets has two separate actions. Watching only calls watchSymbol on all three
                // view models and leaves selectedSymbol and current unchanged, whereas opening a
                // symbol passes it to watchAndOpen.
                G82Tab.Markets -> G82MarketsScreenV18(
                    state = marketState.value,
                    trading = tradingState.value,
                    onWatchSymbol = { symbol ->
                        marketViewModel.watchSymbol(symbol)
                        intelligenceViewModel.watchSymbol(symbol)
                        swingViewModel.watchSymbol(symbol)
                    },
                    onOpenSymbol = { symbol ->
                        watchAndOpen(
                            marketViewModel,
                            intelligenceViewModel,
                            swingViewModel,
                            selectedSymbol,
                            current,
                            symbol
                        )
                    },
                )

                // Trade shows whatever selectedSymbol currently holds. Its trade actions go
                // straight to TradingViewModel method references, and back always returns to Home,
                // whichever tab led here.
                G82Tab.Trade -> G82TradeScreenV18(
                    selectedSymbol = selectedSymbol.value,
                    market = marketState.value,
                    intelligence = intelligenceState.value,
                    swing = swingState.value,
                    trading = tradingState.value,
                    onBack = { current.value = G82Tab.Home },
                    onBuy = tradingViewModel::buy,
                    onSell = tradingViewModel::sell,
                    onClosePosition = tradingViewModel::closePosition,
                    onOpenMarkets = { current.value = G82Tab.Markets },
                    onResetPaper = tradingViewModel::resetPaper,
                )

                // The chat context is built inside onAsk, so it uses the state values at the
                // moment a question is asked, not those from composition. The mode string is
                // "rapid" only for ExecutionMode.RAPID_AUTO, and every other mode sends "normal".
                G82Tab.Chat -> G82ChatScreenV18(
                    chat = chatState.value,
                    intelligence = intelligenceState.value,
                    swing = swingState.value,
                    trading = tradingState.value,
                    onAsk = { question ->
                        chatViewModel.ask(
                            question = question,
                            context = buildChatContext(
                                market = marketState.value,
                                intelligence = intelligenceState.value,
                                swing = swingState.value,
                                global = globalResearchState.value,
                                trading = tradingState.value,
                            ),
                            mode = if (tradingState.value.executionMode == ExecutionMode.RAPID_AUTO) "rapid" else "normal",
                        )
                    },
                    onOpenOpportunity = { symbol ->
                        watchAndOpen(
                            marketViewModel,
                            intelligenceViewModel,
                            swingViewModel,
                            selectedSymbol,
                            current,
                            symbol
                        )
                    },
                )

                // More forwards settings actions only. Each callback is a method reference on
                // TradingViewModel, so this screen never changes the tab or selectedSymbol itself.
                G82Tab.More -> G82MoreScreenV18(
                    trading = tradingState.value,
                    market = marketState.value,
                    globalResearch = globalResearchState.value,
                    onExecutionModeChange = tradingViewModel::setExecutionMode,
                    onBootstrapScan = tradingViewModel::bootstrapMypeScan,
                    onSaveExchangeKeys = tradingViewModel::saveExchangeKeys,
                    onToggleAutoTrading = tradingViewModel::setAutoTrading,
                    onModeChange = tradingViewModel::setAccountMode,
                    onRiskChange = tradingViewModel::updateRisk,
                    onResetPaper = tradingViewModel::resetPaper,
                )

                // Opportunities is the only screen given all five states, including global
                // research, and each opened symbol goes through watchAndOpen.
                G82Tab.Opportunities -> G82OpportunityScreen(
                    marketState = marketState.value,
                    intelligenceState = intelligenceState.value,
                    swingState = swingState.value,
                    tradingState = tradingState.value,
                    globalResearchState = globalResearchState.value,
                    onOpenTrade = { symbol ->
                        watchAndOpen(
                            marketViewModel,
                            intelligenceViewModel,
                            swingViewModel,
                            selectedSymbol,
                            current,
                            symbol,
                        )
                    },
                )
            }

            // Seneste AI-aktivitet vises som dialog på alle tabs, indtil den lukkes.
            tradingState.value.latestAiActivity?.let { latestActivity ->
                val activityId = latestActivity.id
                // The dialog shows whenever the latest activity id differs from the stored
                // dismissed id. For example, after activity 7 is dismissed the stored id is 7, so
                // the dialog stays hidden; when activity 8 arrives the ids differ and it shows
                // again. While the stored id is null, any activity shows.
                if (dismissedAiActivityId.value != activityId) {
                    // onOpenTrade is null when the activity has no symbol, so in that case the
                    // dialog gets no trade action.
                    G82AiDecisionDialog(
                        activity = latestActivity,
                        onDismiss = { dismissedAiActivityId.value = activityId },
                        onOpenTrade = latestActivity.symbol?.let { symbol ->
                            {
                                // Marking the activity as dismissed before navigating keeps the
                                // dialog hidden after this action, on whichever tab is then shown.
                                dismissedAiActivityId.value = activityId
                                // Named arguments pass the same state holders as the tab callbacks
                                // do, so opening from the dialog updates selectedSymbol and
                                // current in the same way.
                                watchAndOpen(
                                    marketViewModel = marketViewModel,
                                    intelligenceViewModel = intelligenceViewModel,
                                    swingViewModel = swingViewModel,
                                    selectedSymbol = selectedSymbol,
                                    current = current,
                                    symbol = symbol,
                                )
                            }
                        },
                    )
                }
            }
        }
    }
}
