/*
 * Holds one news item's title, description, publisher and published date as plain strings.
 */
package dk.belrabex.ai.data

data class MarketNews(
    val title: String,
    val description: String,
    val publisher: String,
    val publishedDate: String
)
