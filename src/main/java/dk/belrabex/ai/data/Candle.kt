/*
 * One OHLC price bar, with its open time kept as a string.
 */
package dk.belrabex.ai.data

data class Candle(
    val openTime: String,
    val open: Double,
    val high: Double,
    val low: Double,
    val close: Double,
    val tickVolume: Double,
    val isOpen: Boolean,
)
