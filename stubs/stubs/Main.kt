/*
 * Starts the replacement servers of stubs/ on 127.0.0.1 from the command line (not part of the
 * app): the market-data feed on the given port (8765 by default).
 */
package stubs

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 8765
    val market = MarketDataServer(port).also { it.start() }
    println("market data  ${market.baseUrl}   (-Dg82.market.url=${market.baseUrl})")
    Thread.currentThread().join()
}
