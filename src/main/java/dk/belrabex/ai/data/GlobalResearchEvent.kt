/*
 * Describes a research event with its importance, sources and the per-asset impacts it carries.
 */
package dk.belrabex.ai.data

data class GlobalResearchEvent(
    val title: String,
    val category: String,
    val importance: Int,
    val whyItMatters: String,
    val sources: List<String>,
    val affectedAssets: List<GlobalMarketImpact>
)
