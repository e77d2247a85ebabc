/*
 * Holds one immutable snapshot of the trading screen's state: account and execution mode, cash and
 * open positions, fill history, maps keyed by String for signals, regimes, confidence and ensemble
 * decisions, risk limits, Rapid Burst timing and AI status text. As a data class with only vals,
 * every change comes from copy with altered fields.
 */
package dk.belrabex.ai.data

/**
 * Defaults describe a fresh paper account in full-auto mode, with cash equal to the 10,000.0
 * starting balance, empty collections, no Rapid Burst symbol, both Rapid Burst times at 0L, and
 * status texts partly in Danish.
 */
data class TradingUiState(
    val mode: AccountMode = AccountMode.PAPER,
    val executionMode: ExecutionMode = ExecutionMode.FULL_AUTO,
    val startingBalance: Double = 10_000.0,
    val cash: Double = 10_000.0,
    val positions: Map<String, PaperPosition> = emptyMap(),
    val history: List<TradeFill> = emptyList(),
    val signals: Map<String, AutoSignal> = emptyMap(),
    val predictions: List<SignalPrediction> = emptyList(),
    val tradeMemories: List<TradeMemory> = emptyList(),
    val rejectedTrades: List<RejectedTradeMemory> = emptyList(),
    val strategyLab: Map<String, StrategyLabResult> = emptyMap(),
    val portfolioRisk: PortfolioRiskSnapshot = PortfolioRiskSnapshot(),
    val lastExecution: ExecutionSimulation? = null,
    val regimes: Map<String, String> = emptyMap(),
    val calibratedConfidence: Map<String, Int> = emptyMap(),
    val setupLearning: Map<String, SetupLearning> = emptyMap(),
    val rapidEdgePct: Map<String, Double> = emptyMap(),
    val rapidEligible: Boolean = false,
    val rapidEligibilityReason: String = "Rapid Burst afventer et stærkt setup",
    val rapidBurstSymbol: String? = null,
    val rapidBurstUntil: Long = 0L,
    val rapidCooldownUntil: Long = 0L,
    val ensemble: Map<String, EnsembleDecision> = emptyMap(),
    val globalMarketRegime: String = "",
    val maxDailyLossPct: Double = 2.0,
    val maxOpenPositions: Int = 3,
    val positionSizePct: Double = 1.0,
    val riskProtection: Boolean = true,
    val autoStatus: String = "Manual mode",
    val aiThought: String = "AI afventer markedsdata",
    val aiFocusSymbol: String? = null,
    val latestAiActivity: AiTradeActivity? = null,
    val notice: String? = null
)
