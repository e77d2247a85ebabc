/*
 * Holds one signal call; evaluatedAt, exitPrice, returnPct and correct default to zero or false
 * when not given.
 */
package dk.belrabex.ai.data

data class SignalPrediction(val id:String,val symbol:String,val action:SignalAction,val score:Int,val confidence:Int,val entryPrice:Double,val createdAt:Long,val reason:String,val evaluatedAt:Long=0,val exitPrice:Double=0.0,val returnPct:Double=0.0,val correct:Boolean=false)
