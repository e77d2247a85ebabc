package dk.belrabex.ai

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import stubs.ChatServer
import stubs.GlobalResearchServer
import stubs.MarketDataServer

/** The replacement servers of stubs/, started once per JVM and pointed at by the app's settings. */
object TestServers {
    val market: MarketDataServer by lazy {
        MarketDataServer().also { it.start(); System.setProperty("g82.market.url", it.baseUrl) }
    }
    val research: GlobalResearchServer by lazy {
        GlobalResearchServer(market).also { it.start(); System.setProperty("g82.global.url", it.endpoint) }
    }
    val chat: ChatServer by lazy {
        ChatServer().also { it.start(); System.setProperty("g82.chat.url", it.endpoint) }
    }
}

/** Idles the paused main looper (viewModelScope) while the HTTP calls run on IO, until [condition]; [tick] advances a Compose clock too. */
fun waitFor(timeoutSeconds: Long = 60, tick: () -> Unit = {}, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutSeconds * 1000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutSeconds s" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        tick()
        Thread.sleep(25)
    }
}
