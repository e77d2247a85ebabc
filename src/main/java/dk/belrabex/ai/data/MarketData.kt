/*
 * Accepts a nullable quote for paper pricing only when it is not stale, has finite prices, a
 * positive bid and an ask not below the bid.
 */
package dk.belrabex.ai.data

fun MarketQuote?.hasValidPaperPrice(): Boolean {
    if (this == null || stale || bid.isNaN() || ask.isNaN() || bid.isInfinite() || ask.isInfinite() || bid <= 0.0 || ask < bid) return false
    // Server age and local receipt age must each fall between 0 and 30 seconds, so negative ages
    // fail.
    if (quoteAgeSeconds !in 0L..30L) return false
    val clientAgeMillis = System.currentTimeMillis() - receivedAtMillis
    return clientAgeMillis in 0L..30_000L
}

@JvmName("hasValidPaperPriceOf")
fun hasValidPaperPrice(quote: MarketQuote?): Boolean = quote.hasValidPaperPrice()
