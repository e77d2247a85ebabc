/*
 * Direction of a simulated trade order.
 */
package dk.belrabex.ai.data

enum class PaperSide { BUY, SELL }
