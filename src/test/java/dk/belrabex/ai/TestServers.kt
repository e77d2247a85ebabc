package dk.belrabex.ai

import android.os.Looper
import java.time.Duration
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import org.robolectric.Shadows.shadowOf
import stubs.ChatServer
import stubs.GlobalResearchServer
import stubs.MarketDataServer

/** The replacement servers of stubs/, started once per JVM and pointed at by the app's settings. */
object TestServers {
    /**
     * Lazy, so each server starts once per JVM and sets its URL property before the first reader
     * sees it.
     */
    val market: MarketDataServer by lazy {
        MarketDataServer().also { it.start(); System.setProperty("g82.market.url", it.baseUrl) }
    }
    val research: GlobalResearchServer by lazy {
        // Reading research starts market first, since market is passed in.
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
        // Throws IllegalStateException once the deadline passes with the condition still false.
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutSeconds s" }
        // Runs the main looper tasks due within 250 ms of looper time, then sleeps briefly so the
        // IO threads get real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        tick()
        Thread.sleep(25)
    }
}

/** The launched app: its view models, waiting, and the engine switched to manual. */
class LaunchedApp(val scenario: androidx.test.core.app.ActivityScenario<MainActivity>, val compose: androidx.compose.ui.test.junit4.ComposeTestRule) {
    inline fun <reified T : androidx.lifecycle.ViewModel> viewModel(): T {
        lateinit var model: T
        // onActivity runs the block before returning, so model is set; the provider hands back the
        // activity's own instance.
        scenario.onActivity { model = androidx.lifecycle.ViewModelProvider(it)[T::class.java] }
        return model
    }

    fun waitUntil(condition: () -> Boolean) = waitFor(tick = { compose.waitForIdle() }, condition = condition)

    /** Stops the engine's own trading and closes the decision dialog that the switch posts. */
    fun manual() {
        viewModel<dk.belrabex.ai.data.TradingViewModel>().setExecutionMode(dk.belrabex.ai.data.ExecutionMode.MANUAL)
        dismissDecisions()
    }

    /** Closes the decision dialogs the engine has posted. */
    fun dismissDecisions() {
        compose.waitForIdle()
        // The dialog count is taken once; each pass re-queries and clicks the first "Luk", since
        // closing one changes the node list.
        compose.onAllNodes(androidx.compose.ui.test.hasText("Luk")).fetchSemanticsNodes().forEach { _ ->
            compose.onAllNodes(androidx.compose.ui.test.hasText("Luk")).onFirst().performClick()
        }
        compose.waitForIdle()
    }
}

/** Launches the real MainActivity against the replacement servers on fresh preferences, and closes it when the test ends, so its view models stop writing. */
class AppRule(val compose: androidx.compose.ui.test.junit4.ComposeTestRule = androidx.compose.ui.test.junit4.createEmptyComposeRule()) : org.junit.rules.TestRule {
    private var scenario: androidx.test.core.app.ActivityScenario<MainActivity>? = null

    fun launch(): LaunchedApp {
        TestServers.market; TestServers.research; TestServers.chat
        clearPreferences()
        return LaunchedApp(androidx.test.core.app.ActivityScenario.launch(MainActivity::class.java).also { scenario = it }, compose)
    }

    override fun apply(base: org.junit.runners.model.Statement, description: org.junit.runner.Description) =
        compose.apply(object : org.junit.runners.model.Statement() {
            // Closes the activity and clears preferences even when the test fails, all inside the
            // compose rule.
            override fun evaluate() = try { base.evaluate() } finally { scenario?.close(); clearPreferences() }
        }, description)

    private fun clearPreferences() {
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
        // commit writes synchronously, so the preferences are empty before the activity launches.
        listOf("g82_trading", "g82_chat_memory").forEach { app.getSharedPreferences(it, android.app.Application.MODE_PRIVATE).edit().clear().commit() }
    }
}
