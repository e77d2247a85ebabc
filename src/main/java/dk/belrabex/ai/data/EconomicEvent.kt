/*
 * One calendar event; actual, forecast and previous may each be null when no value is present.
 */
package dk.belrabex.ai.data

data class EconomicEvent(
    val time: String,
    val country: String,
    val currency: String,
    val name: String,
    val importance: String,
    val actual: Double?,
    val forecast: Double?,
    val previous: Double?,
)
