/*
 * Drives TradingViewModel through its public calls (execution mode, analysis and context updates,
 * market updates, manual buy and sell, risk settings) and checks the account, positions, history,
 * trade memories and rejected trades it keeps. It also checks the pure helpers for calibration,
 * ensembles, strategy validation, portfolio risk and rejected-trade scoring. In these tests trades
 * open on onMarketUpdate or on a mode switch and use the latest analysis given, so each test feeds
 * analysis before quotes. The stored account is cleared before each test because a new view model
 * reads what the last one wrote.
 */
package dk.belrabex.ai.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TradingEngineTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Clears the stored account so each test starts from the default 10 000 cash and default
     * settings.
     */
    @Before
    fun freshAccount() {
        app.getSharedPreferences("g82_trading", Application.MODE_PRIVATE).edit().clear().commit()
    }

    /**
     * Puts half the spread on each side: at mid 100 and the default 0.02% spread, 100 × 0.02 / 200
     * = 0.01, giving bid 99.99 and ask 100.01. High and low sit 1% away, and the quote is neither
     * stale nor aged.
     */
    private fun quote(symbol: String, mid: Double, spreadPct: Double = 0.02) = (mid * spreadPct / 200.0).let {
        MarketQuote(symbol, symbol, mid - it, mid + it, mid, mid * 1.01, mid * 0.99, 0.5, "open", false, 0, "now")
    }

    /**
     * Only the first and sixth values change with direction: 105 and 1.0 for up, 95 and −1.0 for
     * down.
     */
    private fun indicators(up: Boolean) =
        IndicatorSet(if (up) 105.0 else 95.0, 100.0, 60.0, 30.0, 0.5, if (up) 1.0 else -1.0, 95.0, 110.0)

    /**
     * Builds an analysis whose two timeframes both trend the way the action points, with a default
     * score of 80; callers vary the action and the confidence.
     */
    private fun analysis(symbol: String, action: SignalAction, confidence: Int, score: Int = 80) = MarketAnalysis(
        symbol, action, score, confidence, 0.7, "1-4 hours", indicators(action == SignalAction.BUY), indicators(action == SignalAction.BUY),
        listOf("1H trend: EMA20 is above EMA50", "RSI(14) 60.0"), emptyList(), emptyList(), emptyList(), System.currentTimeMillis(),
    )

    /**
     * Hourly candles one hour apart, with high and low 0.1% either side of each close.
     */
    private fun candles(closes: List<Double>) = closes.mapIndexed { i, c ->
        Candle(Instant.ofEpochSecond(3600L * i).toString(), c, c * 1.001, c * 0.999, c, 1.0, false)
    }

    @Test
    fun fullAutoOpensOnAStrongSignalAndClosesAtTheTarget() {
        val viewModel = TradingViewModel(app)
        viewModel.setExecutionMode(ExecutionMode.FULL_AUTO)
        // Confidence 65 under FULL_AUTO is enough to open once a valid BTCUSD quote arrives, and
        // the RISK-ON regime must be carried onto the state.
        viewModel.onAnalysisUpdate(mapOf("BTCUSD" to analysis("BTCUSD", SignalAction.BUY, 65)))
        viewModel.onContextUpdate(emptyMap(), GlobalResearchUiState(marketRegime = "RISK-ON"))
        viewModel.onMarketUpdate(mapOf("BTCUSD" to quote("BTCUSD", 100.0)))
        val opened = viewModel.state.value
        val position = opened.positions.getValue("BTCUSD")
        assertEquals(ExecutionMode.FULL_AUTO, opened.executionMode)
        assertEquals("AUTO", opened.history.first().source)
        // The fill is at the 100.01 ask and the target sits 3% above it: 100.01 × 1.03 = 103.0103.
        assertEquals(100.01 * 1.03, position.takeProfit, 1e-9)
        assertEquals("BUY", opened.latestAiActivity?.action)
        assertTrue(opened.latestAiActivity!!.detail.matches(Regex("""Fill [0-9.]+ • 100% fyldt • slippage [0-9.]+% • \d+ms • stop [0-9.]+ • target [0-9.]+""")))
        // While the trade is open, its memory has closedAt 0.
        assertEquals(0L, opened.tradeMemories.single().closedAt)

        // At mid 104 the bid is 103.9896, past the 103.0103 target, so the position must close
        // with source AUTO_TARGET, as a win, under a new activity id.
        viewModel.onMarketUpdate(mapOf("BTCUSD" to quote("BTCUSD", 104.0)))
        val closed = viewModel.state.value
        assertTrue(closed.positions.isEmpty())
        assertEquals("TARGET", closed.latestAiActivity?.action)
        assertNotEquals(opened.latestAiActivity?.id, closed.latestAiActivity?.id)
        assertTrue(closed.latestAiActivity!!.detail.contains("kilde AUTO_TARGET • Læring: Trade vandt"))
        val memory = closed.tradeMemories.single()
        assertTrue(memory.won && memory.exitSource == "AUTO_TARGET" && memory.review.startsWith("WIN"))
        assertTrue(memory.review.contains("exit=target reached"))
        assertEquals("AUTO_TARGET", closed.history.first().source)
        assertTrue(closed.history.first().realizedPnl > 0.0)
        assertEquals("RISK-ON", closed.globalMarketRegime)
    }

    @Test
    fun manualBuyAndSellPayFeesAndSlippage() {
        val viewModel = TradingViewModel(app)
        viewModel.setExecutionMode(ExecutionMode.MANUAL)
        // A 500 buy at mid 1.0 costs a fee of 0.5 (0.1% of the notional), leaving cash at 10 000 −
        // 500 − 0.5 = 9 499.5; the fill lands above the 1.0001 ask.
        viewModel.buy("EURUSD", quote("EURUSD", 1.0), 500.0)
        val bought = viewModel.state.value
        val buy = bought.history.single()
        assertEquals(0.5, buy.fee, 1e-9)
        assertEquals(10_000.0 - 500.0 - 0.5, bought.cash, 1e-9)
        assertTrue(buy.price > 1.0001 && buy.source == "MANUAL")
        assertTrue(bought.notice!!.startsWith("BUY EURUSD"))
        // The sell fills below the 0.9999 bid, so the trade loses between 0.5 and 1.5. Cash ends
        // at 10 000 + realizedPnl − 0.5, which means the buy fee sits outside realizedPnl.
        viewModel.sell("EURUSD", quote("EURUSD", 1.0))
        val sold = viewModel.state.value
        val sell = sold.history.first()
        assertTrue(sold.positions.isEmpty() && sell.side == "SELL" && sell.price < 0.9999)
        assertTrue(sell.realizedPnl < -0.5 && sell.realizedPnl > -1.5)
        assertEquals(10_000.0 + sell.realizedPnl - 0.5, sold.cash, 1e-9)
        assertTrue(sold.tradeMemories.single().review.contains("manual/other exit"))
    }

    @Test
    fun guardsRefuseStaleQuotesMissingCashAndLiveOrders() {
        val viewModel = TradingViewModel(app)
        viewModel.setExecutionMode(ExecutionMode.MANUAL)
        // A stale quote is refused with a notice and no trade.
        viewModel.buy("BTCUSD", quote("BTCUSD", 100.0).copy(stale = true), 100.0)
        assertTrue(viewModel.state.value.history.isEmpty() && viewModel.state.value.notice!!.contains("frisk kurs"))
        // An order for 50 000 against 10 000 cash must spend the cash down to about zero rather
        // than fail.
        viewModel.buy("BTCUSD", quote("BTCUSD", 100.0), 50_000.0)
        assertEquals(0.0, viewModel.state.value.cash, 0.01)
        viewModel.resetPaper(25_000.0)
        assertEquals(25_000.0, viewModel.state.value.cash, 0.0)
        assertTrue(viewModel.state.value.positions.isEmpty() && viewModel.state.value.history.isEmpty())
        // In LIVE account mode the manual buy does nothing, and selecting FULL_AUTO falls back to
        // MANUAL, so the strong signal opens nothing either.
        viewModel.setAccountMode(AccountMode.LIVE)
        viewModel.buy("BTCUSD", quote("BTCUSD", 100.0), 100.0)
        viewModel.setExecutionMode(ExecutionMode.FULL_AUTO)
        viewModel.onAnalysisUpdate(mapOf("BTCUSD" to analysis("BTCUSD", SignalAction.BUY, 65)))
        viewModel.onMarketUpdate(mapOf("BTCUSD" to quote("BTCUSD", 100.0)))
        val live = viewModel.state.value
        assertTrue(live.history.isEmpty() && live.positions.isEmpty())
        assertEquals(ExecutionMode.MANUAL, live.executionMode)
    }

    @Test
    fun riskLimitsRejectAndRememberTheTrade() {
        val viewModel = TradingViewModel(app)
        viewModel.setExecutionMode(ExecutionMode.MANUAL)
        // A 5 000 ETH position puts half of the 10 000 account in the crypto cluster, so the BTC
        // signal must be rejected on the cluster limit, logged as a RISK activity and remembered
        // as a rejection.
        viewModel.buy("ETHUSD", quote("ETHUSD", 100.0), 5_000.0)
        viewModel.setExecutionMode(ExecutionMode.FULL_AUTO)
        viewModel.onAnalysisUpdate(mapOf("BTCUSD" to analysis("BTCUSD", SignalAction.BUY, 65)))
        viewModel.onMarketUpdate(mapOf("BTCUSD" to quote("BTCUSD", 100.0), "ETHUSD" to quote("ETHUSD", 100.0)))
        val blocked = viewModel.state.value
        assertFalse("BTCUSD" in blocked.positions)
        assertEquals("RISK", blocked.latestAiActivity?.action)
        assertTrue(blocked.rejectedTrades.single().reason.startsWith("CRYPTO fylder"))

        // The four arguments map to maxDailyLossPct, maxOpenPositions, positionSizePct and
        // riskProtection, in the order the persistence test reads them back. A cap of one open
        // position, with ETH still held, blocks the gold signal.
        viewModel.updateRisk(null, 1, null, null)
        viewModel.onAnalysisUpdate(mapOf("BTCUSD" to analysis("BTCUSD", SignalAction.HOLD, 40, 50), "XAUUSD" to analysis("XAUUSD", SignalAction.BUY, 65)))
        viewModel.onMarketUpdate(mapOf("XAUUSD" to quote("XAUUSD", 100.0)))
        assertTrue(viewModel.state.value.rejectedTrades.any { it.symbol == "XAUUSD" && it.reason == "Max 1 åbne positioner er nået" })

        // Daily loss: ETH sold 6% lower on 5 000 loses 3% of the account, past the 2% limit.
        viewModel.sell("ETHUSD", quote("ETHUSD", 94.0))
        // With room for five positions, the daily loss limit is now what blocks gold.
        viewModel.updateRisk(null, 5, null, null)
        viewModel.onMarketUpdate(mapOf("XAUUSD" to quote("XAUUSD", 100.0)))
        assertTrue(viewModel.state.value.rejectedTrades.any { it.symbol == "XAUUSD" && it.reason.startsWith("Dagligt tab") })
        assertFalse("XAUUSD" in viewModel.state.value.positions)
        // Turning risk protection off lets the same gold signal open.
        viewModel.updateRisk(null, null, null, false)
        viewModel.onMarketUpdate(mapOf("XAUUSD" to quote("XAUUSD", 100.0)))
        assertTrue("XAUUSD" in viewModel.state.value.positions)
    }

    @Test
    fun semiAutoProposesManualWaitsAndRapidBurstSwitchesOnAndOff() {
        val viewModel = TradingViewModel(app)
        // SEMI_AUTO only proposes: the activity shows the entry at the 100.010 ask and no position
        // opens. MANUAL then ignores the same signal.
        viewModel.setExecutionMode(ExecutionMode.SEMI_AUTO)
        viewModel.onAnalysisUpdate(mapOf("BTCUSD" to analysis("BTCUSD", SignalAction.BUY, 65)))
        viewModel.onMarketUpdate(mapOf("BTCUSD" to quote("BTCUSD", 100.0)))
        assertTrue(viewModel.state.value.positions.isEmpty())
        assertTrue(viewModel.state.value.latestAiActivity!!.detail.startsWith("Entry 100.010 • stop"))
        viewModel.setExecutionMode(ExecutionMode.MANUAL)
        viewModel.onMarketUpdate(mapOf("BTCUSD" to quote("BTCUSD", 100.0)))
        assertTrue(viewModel.state.value.positions.isEmpty())

        // Confidence 85 followed by a switch to FULL_AUTO must start a rapid burst on BTCUSD at
        // once, using the quote seen earlier, and log a RAPID trade.
        viewModel.onAnalysisUpdate(mapOf("BTCUSD" to analysis("BTCUSD", SignalAction.BUY, 85)))
        viewModel.setExecutionMode(ExecutionMode.FULL_AUTO)
        val rapid = viewModel.state.value
        assertEquals(ExecutionMode.RAPID_AUTO, rapid.executionMode)
        assertEquals("BTCUSD", rapid.rapidBurstSymbol)
        assertEquals("RAPID", rapid.history.first().source)
        // Once the signal drops to HOLD, the next quote ends the burst: the mode returns to
        // FULL_AUTO and a cooldown is set in the future.
        viewModel.onAnalysisUpdate(mapOf("BTCUSD" to analysis("BTCUSD", SignalAction.HOLD, 40, 50)))
        viewModel.onMarketUpdate(mapOf("BTCUSD" to quote("BTCUSD", 100.0)))
        assertEquals(ExecutionMode.FULL_AUTO, viewModel.state.value.executionMode)
        assertTrue(viewModel.state.value.rapidCooldownUntil > System.currentTimeMillis())
    }

    @Test
    fun accountLearningAndSettingsSurviveANewViewModel() {
        // The mode, the risk settings and one manual trade must all be read back by a second view
        // model on the same preferences.
        val first = TradingViewModel(app)
        first.setExecutionMode(ExecutionMode.SEMI_AUTO)
        first.updateRisk(3.5, 4, 2.25, false)
        first.buy("EURUSD", quote("EURUSD", 1.0), 300.0)
        val again = TradingViewModel(app).state.value
        val before = first.state.value
        assertEquals(before.cash, again.cash, 0.0)
        assertEquals(before.positions, again.positions)
        assertEquals(before.history, again.history)
        assertEquals(before.tradeMemories, again.tradeMemories)
        assertEquals(listOf(ExecutionMode.SEMI_AUTO, 3.5, 4, 2.25, false),
            listOf(again.executionMode, again.maxDailyLossPct, again.maxOpenPositions, again.positionSizePct, again.riskProtection))
        // Unreadable stored state falls back to a fresh 10 000 account.
        app.getSharedPreferences("g82_trading", Application.MODE_PRIVATE).edit().putString("state", "{broken").commit()
        assertEquals(10_000.0, TradingViewModel(app).state.value.cash, 0.0)
    }

    @Test
    fun bayesianCalibrationAndSetupLearning() {
        val regime = "UPTREND · NORMAL VOL"
        val now = System.currentTimeMillis()
        // Builds closed memories in one regime, about an hour old and one millisecond apart, each
        // returning +1% or −1%.
        fun memory(i: Int, won: Boolean) = TradeMemory("m$i", "BTCUSD", "AUTO", regime, 100.0, 1.0, now - 7_200_000, 80, 70, 70,
            60.0, 30.0, 0.5, 0.02, 0.2, "r", closedAt = now - 3_600_000 + i, returnPct = if (won) 1.0 else -1.0, won = won)
        val memories = (0 until 12).map { memory(it, it % 2 == 0) }
        // Six wins out of twelve pull confidence 70 down to 58. With only four samples, or in
        // rapid mode, it stays at 70.
        assertEquals(58, calibratedConfidence(70, regime, memories, rapid = false))
        assertEquals(70, calibratedConfidence(70, regime, memories.take(4), rapid = false))
        assertEquals(70, calibratedConfidence(70, regime, memories, rapid = true))
        val signal = AutoSignal("BTCUSD", SignalAction.BUY, 80, 60.0, 105.0, 100.0, "r", 70, 30.0, 0.5)
        val winners = (0 until 12).map { memory(it, true) }
        // Twelve winners with the same symbol and regime give 12 samples, a 100% win rate and +15
        // confidence; a different symbol, RSI, ADX and regime match none of them.
        val learning = adaptiveSetupLearning("BTCUSD", signal, regime, winners, rapid = false)
        assertEquals(12, learning.sampleCount)
        assertEquals(100.0, learning.winRatePct, 1e-9)
        assertEquals(15, learning.confidenceAdjustment)
        val none = adaptiveSetupLearning("EURUSD", signal.copy(symbol = "EURUSD", rsi = 20.0, adx = 10.0), "RANGE · LOW VOL", winners, rapid = false)
        assertEquals(listOf(0, 0), listOf(none.sampleCount, none.confidenceAdjustment))
    }

    @Test
    fun ensembleVotesWeighAndFlagConflict() {
        // A quant BUY at 80, a swing SELL and a bearish idea give one buy vote against two sells,
        // so the weighted decision is SELL and the split is flagged as a conflict. A lone quant
        // signal at confidence 30 gives WAIT with no conflict.
        val quant = AutoSignal("X", SignalAction.BUY, 80, 60.0, 1.0, 1.0, "r", 80)
        val swing = SwingAnalysis("X", SignalAction.SELL, 20, 80, 0.3, reasons = emptyList(), risks = emptyList(), catalysts = emptyList(), generatedAt = 0)
        val idea = GlobalResearchIdea("X", "BEARISH", 90, "", "", "", "", true)
        val conflicted = buildEnsembleDecision("X", quant, swing, idea)
        assertEquals(listOf(1, 2, 0), listOf(conflicted.buyVotes, conflicted.sellVotes, conflicted.waitVotes))
        assertEquals("SELL", conflicted.weightedDecision)
        assertTrue(conflicted.conflict)
        val weak = buildEnsembleDecision("X", quant.copy(confidence = 30), null, null)
        assertEquals("WAIT", weak.weightedDecision)
        assertFalse(weak.conflict)
    }

    @Test
    fun strategyLabPassesARisingSeriesAndFailsShortOrFlatOnes() {
        var close = 100.0
        // Two 1% rises and then a 1% fall, repeated over 200 closes: a climbing series with
        // regular pullbacks.
        val rising = (0 until 200).map { i -> close *= if (i % 3 == 2) 0.99 else 1.01; close }
        fun labOf(closes: List<Double>) = runStrategyLab(analysis("BTCUSD", SignalAction.BUY, 70).copy(candles = candles(closes)), rapid = false)
        val passed = labOf(rising)
        // The rising series must pass with at least six trades and a profit factor of 99.0.
        // Reversed, it fails for too few out-of-sample trades, and 80 closes are too short to test
        // at all.
        assertTrue(passed.passed && passed.trades >= 6 && passed.profitFactor == 99.0)
        assertEquals("Bestået rolling out-of-sample validation", passed.verdict)
        val falling = labOf(rising.reversed())
        assertFalse(falling.passed)
        assertEquals("For få OOS-handler til at bevise strategien", falling.verdict)
        assertEquals("For lidt historik til out-of-sample test", labOf(rising.take(80)).verdict)
    }

    @Test
    fun portfolioRiskBlocksInItsOrder() {
        // Quantity is notional / 100 at entry 100, so each position's value equals the notional
        // given.
        fun position(symbol: String, notional: Double) = symbol to PaperPosition(symbol, notional / 100.0, 100.0, 0L)
        val quotes = emptyMap<String, MarketQuote>()
        // Three 3 000 positions make up 90% of a 10 000 account and are blocked on total exposure;
        // the message is accepted with either a point or a comma as the decimal separator.
        val gross = portfolioRiskSnapshot(mapOf(position("BTCUSD", 3_000.0), position("EURUSD", 3_000.0), position("XAUUSD", 3_000.0)), quotes, emptyMap(), 10_000.0)
        assertTrue(gross.blocked && gross.reason.startsWith("Samlet markedseksponering 90.0%") || gross.reason.startsWith("Samlet markedseksponering 90,0%"))
        // Two 2 500 crypto positions put half the account into CRYPTO, which blocks on the
        // cluster; a single 1 000 position passes.
        val cluster = portfolioRiskSnapshot(mapOf(position("BTCUSD", 2_500.0), position("ETHUSD", 2_500.0)), quotes, emptyMap(), 10_000.0)
        assertTrue(cluster.blocked && cluster.reason.startsWith("CRYPTO fylder"))
        assertEquals("CRYPTO", cluster.dominantCluster)
        val calm = portfolioRiskSnapshot(mapOf(position("BTCUSD", 1_000.0)), quotes, emptyMap(), 10_000.0)
        assertFalse(calm.blocked)
        // A zero account value returns a fixed, blocked snapshot carrying 100 in its fourth field.
        assertEquals(PortfolioRiskSnapshot(0.0, 0.0, 0.0, 100, true, "Ugyldig kontoværdi"), portfolioRiskSnapshot(emptyMap(), quotes, emptyMap(), 0.0))
    }

    @Test
    fun rejectedTradesAreScoredAfterTheirHorizon() {
        val now = System.currentTimeMillis()
        // The first rejection is recorded 61 minutes ago. A second BTCUSD rejection 59 minutes ago
        // must leave the list unchanged rather than add a row.
        val rows = rememberRejectedTrade(emptyList(), "BTCUSD", "AUTO", quote("BTCUSD", 100.0), null, "RANGE · LOW VOL", 0.1, 20, "x", now - 61 * 60_000L)
        assertEquals(rows, rememberRejectedTrade(rows, "BTCUSD", "AUTO", quote("BTCUSD", 100.0), null, "r", 0.1, 20, "x", now - 59 * 60_000L))
        val quotes = mapOf("BTCUSD" to quote("BTCUSD", 101.0))
        // Past its horizon and now 1% higher, the rejected buy would have won, netting 1.0 − 0.02
        // − 0.20 = 0.78%.
        val scored = evaluateRejectedTrades(rows, quotes, now).single()
        assertTrue(scored.evaluatedAt == now && scored.wouldHaveWon)
        assertEquals(1.0 - 0.02 - 0.20, scored.netOutcomePct, 1e-9)
        // A row rejected only ten minutes ago comes back unscored, with evaluatedAt 0.
        val early = evaluateRejectedTrades(rows.map { it.copy(rejectedAt = now - 10 * 60_000L) }, quotes, now).single()
        assertEquals(0L, early.evaluatedAt)
        // The evaluated winner counts as a missed winner, and the unscored row counts only toward
        // the total.
        val stats = rejectedTradeStats(listOf(scored, early))
        assertEquals(listOf(2, 1, 0, 1), listOf(stats.total, stats.evaluated, stats.correctAvoidances, stats.missedWinners))
        // The input row stays unscored, so evaluation returns new rows instead of changing the
        // ones passed in.
        assertNull(rows.single().takeIf { it.evaluatedAt > 0 })
    }
}
