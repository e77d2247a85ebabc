/*
 * Starts the replacement servers of stubs/ on 127.0.0.1 from the command line (not part of the
 * app): the market-data feed on the given port (8765 by default), the research briefing on the
 * next port and the chat service on the one after.
 */
package stubs

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 8765
    val market = MarketDataServer(port).also { it.start() }
    val research = GlobalResearchServer(market, port + 1).also { it.start() }
    val chat = ChatServer(port + 2).also { it.start() }
    println("market data  -Dg82.market.url=${market.baseUrl}")
    println("research     -Dg82.global.url=${research.endpoint}")
    println("chat         -Dg82.chat.url=${chat.endpoint}")
    Thread.currentThread().join()
}
