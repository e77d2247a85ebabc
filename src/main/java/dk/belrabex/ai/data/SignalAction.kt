/*
 * The three actions a signal can give: buy, hold or sell.
 */
package dk.belrabex.ai.data

enum class SignalAction {
    BUY,
    HOLD,
    SELL
}
