/*
 * One activity record; id defaults to creation time in milliseconds and action to SCAN.
 */
package dk.belrabex.ai.data

data class AiTradeActivity(
    val id: Long = System.currentTimeMillis(),
    val title: String,
    val symbol: String? = null,
    val action: String = "SCAN",
    val reason: String,
    val detail: String = "",
)
