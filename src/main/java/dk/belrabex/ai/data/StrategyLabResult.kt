/*
 * Immutable result of one strategy run on a symbol, with fold counts, a pass flag and a verdict.
 */
package dk.belrabex.ai.data

/**
 * generatedAt defaults to construction time in epoch milliseconds.
 */
data class StrategyLabResult(val symbol:String,val strategy:String,val bars:Int,val oosBars:Int,val trades:Int,val wins:Int,val winRatePct:Double,val netReturnPct:Double,val avgTradePct:Double,val maxDrawdownPct:Double,val profitFactor:Double,val assumedCostsPct:Double,val profitableFolds:Int,val folds:Int,val passed:Boolean,val verdict:String,val generatedAt:Long=System.currentTimeMillis())
