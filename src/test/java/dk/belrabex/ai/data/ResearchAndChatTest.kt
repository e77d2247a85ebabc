/*
 * Tests the global research view model and the chat stack: the repository's request shape, the
 * view model's sending and persistence, and the local fallback answer built from the analysis
 * context text. Recorder keeps each request as its URI, a newline and the body, and replies with
 * whatever reply holds at that moment, so a test can switch the answer mid-run. withEndpoint
 * points one URL property at such a server, then stops the server and puts the old value back
 * however the block ends. Chat tests clear g82_chat_memory first because the view model reloads
 * stored messages.
 */
package dk.belrabex.ai.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpExchange
import dk.belrabex.ai.TestServers
import dk.belrabex.ai.waitFor
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class ResearchAndChatTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private class Recorder(var reply: Pair<Int, String>) : StubServer(0) {
        val requests = mutableListOf<String>()
        override fun handle(exchange: HttpExchange): Pair<Int, String> {
            // The body stream is read once here; tests recover it later by taking everything after
            // the first newline.
            requests += exchange.requestURI.toString() + "\n" + exchange.requestBody.bufferedReader().readText()
            return reply
        }
    }

    private fun <T> withEndpoint(property: String, server: StubServer, block: () -> T): T {
        val before = System.getProperty(property)
        System.setProperty(property, server.baseUrl)
        return try { block() } finally { server.stop(); System.setProperty(property, before) }
    }

    @Test
    fun researchViewModelLoadsTheBriefingAndRefetchesInRapidMode() {
        TestServers.research
        val viewModel = GlobalResearchViewModel()
        waitFor { viewModel.state.value.lastRefreshMillis > 0 }
        val state = viewModel.state.value
        assertFalse(state.refreshing)
        assertTrue(state.summary.isNotBlank() && state.generatedAt.isNotBlank() && state.events.isNotEmpty())
        // The count of 17, the single missing market and the model label all come from the shared
        // research stub; ideas must arrive sorted by descending confidence.
        assertEquals(17, state.tradableUniverseCount)
        assertEquals(listOf("Retired index"), state.missingMarkets.map { it.searchTerm })
        assertEquals(state.ideas.sortedByDescending { it.confidence }, state.ideas)
        assertTrue(state.model.contains("normal"))
        // Switching to rapid mode must trigger a new fetch, which shows up as a change in the
        // model label.
        viewModel.setAiMode("RAPID")
        waitFor { viewModel.state.value.model.contains("rapid") }
    }

    @Test
    fun researchBodyErrorKeepsTheEarlierDataAndOddEntriesAreSkipped() {
        TestServers.research
        // Invalid list entries (a number, a string, a null, a bare 2) must be skipped and symbols
        // upper-cased, and an affected asset without a direction must default to WATCH.
        val server = Recorder(200 to """{"summary":"calm","generatedAt":"now","opportunities":[1,"x",{"symbol":"btcusd","action":"BUY","confidence":80}],"events":[null,{"title":"CPI","affectedAssets":[2,{"symbol":"eurusd"}]}]}""")
        withEndpoint("g82.global.url", server.start()) {
            val viewModel = GlobalResearchViewModel()
            waitFor { viewModel.state.value.lastRefreshMillis > 0 }
            assertEquals(listOf("BTCUSD"), viewModel.state.value.ideas.map { it.symbol })
            assertEquals(listOf("EURUSD"), viewModel.state.value.events.single().affectedAssets.map { it.symbol })
            assertEquals("WATCH", viewModel.state.value.events.single().affectedAssets.single().direction)
            // An error object sent with status 200 still counts as a failure: its detail becomes
            // lastError, the earlier summary stays, and the request carries mode=rapid.
            server.reply = 200 to """{"error":"overloaded","detail":"Research quota used"}"""
            viewModel.setAiMode("rapid")
            waitFor { viewModel.state.value.lastError != null }
            assertEquals("Research quota used", viewModel.state.value.lastError)
            assertEquals("calm", viewModel.state.value.summary)
            assertTrue(server.requests.last().contains("mode=rapid"))
        }
    }

    @Test
    fun chatAnswersFromTheServiceIgnoresASecondAskAndKeepsMessages() {
        TestServers.chat
        app.getSharedPreferences("g82_chat_memory", Application.MODE_PRIVATE).edit().clear().commit()
        val viewModel = G82ChatViewModel(app)
        // Context in the form the local answer also parses: the quant block header, one line per
        // symbol, and the SWING MODEL marker.
        val context = "LOCAL QUANT + VALIDATED LEVELS/RISKS:\nBTCUSD: BUY confidence=71 score=66\nEURUSD: HOLD confidence=40\nSWING MODEL:\n"
        // The second ask goes out while the first is still sending and must be ignored, so only
        // one user message and one reply follow the greeting.
        viewModel.ask("How is BTCUSD?", context, "rapid")
        viewModel.ask("And gold?", context)
        waitFor { !viewModel.state.value.sending }
        val messages = viewModel.state.value.messages
        assertEquals(listOf("assistant", "user", "assistant"), messages.map { it.role })
        assertTrue(messages.last().text.contains("rapid mode") && messages.last().text.contains("BTCUSD: BUY confidence=71"))
        assertEquals(null, viewModel.state.value.error)
        // A new view model on the same preferences must restore the same ids and texts.
        assertEquals(messages.map { it.id to it.text }, G82ChatViewModel(app).state.value.messages.map { it.id to it.text })
    }

    @Test
    fun historySentDropsTheGreetingKeepsTenAndTruncates() = runBlocking {
        val server = Recorder(200 to """{"answer":"ok"}""")
        withEndpoint("g82.chat.url", server.start()) {
            // The greeting, followed by twelve messages of about 2000 characters that alternate
            // between the system and assistant roles.
            val history = listOf(G82ChatMessage(role = "assistant", text = "Hej! Jeg er G82 AI. Hvad vil du vide?")) +
                (1..12).map { G82ChatMessage(role = if (it % 2 == 0) "assistant" else "system", text = "m$it" + "x".repeat(2000)) }
            runBlocking { G82ChatRepository().ask("q".repeat(4000), "c", "Rapid", history) }
            // The recorded text is the URI, a newline and the JSON body, so everything after the
            // first newline is the payload.
            val body = JSONObject(server.requests.single().substringAfter("\n"))
            val sent = body.getJSONArray("history")
            // Expected payload: the greeting is dropped, only the last ten messages (m3 to m12)
            // are kept, the system role is sent as user, each content is cut to 1800 characters,
            // the question is cut to 3000, and the mode is lower-cased from Rapid.
            assertEquals(10, sent.length())
            assertTrue(sent.getJSONObject(0).getString("content").startsWith("m3"))
            assertEquals("user", sent.getJSONObject(0).getString("role"))
            assertEquals("assistant", sent.getJSONObject(1).getString("role"))
            assertEquals(1800, sent.getJSONObject(0).getString("content").length)
            assertEquals(3000, body.getString("question").length)
            assertEquals("rapid", body.getString("mode"))
        }
    }

    @Test
    fun failedChatFallsBackToTheLocalAnswerAndKeepsTheError() {
        // A 429 reply whose detail must surface as the view model's error while the answer falls
        // back to local text.
        val server = Recorder(429 to """{"detail":"Monthly allocation exceeded"}""")
        withEndpoint("g82.chat.url", server.start()) {
            app.getSharedPreferences("g82_chat_memory", Application.MODE_PRIVATE).edit().clear().commit()
            val viewModel = G82ChatViewModel(app)
            viewModel.ask("Hvad med EURUSD?", "LOCAL QUANT + VALIDATED LEVELS/RISKS:\nBTCUSD: BUY confidence=71\nEURUSD: HOLD confidence=40\nSWING MODEL:")
            waitFor { !viewModel.state.value.sending }
            val answer = viewModel.state.value.messages.last().text
            assertTrue(answer.startsWith("Cloud-AI har nået dagens kvote"))
            // Asked about EURUSD, the fallback must mention only that symbol, rendering its HOLD
            // as afvent, and leave BTCUSD out.
            assertTrue(answer.contains("EURUSD: afvent") && !answer.contains("BTCUSD"))
            assertEquals("Monthly allocation exceeded", viewModel.state.value.error)
        }
    }

    @Test
    fun localAnswerRanksBuysAndShowsScannerRowsOnlyWithoutABuy() {
        // Two BUYs at confidence 60 and 80 and one SELL, followed by a scanner block placed after
        // the quant block.
        val quant = "LOCAL QUANT + VALIDATED LEVELS/RISKS:\nAAA: BUY confidence=60\nBBB: BUY confidence=80\nCCC: SELL confidence=90\nSWING MODEL:\n"
        val scanner = "SCANNER CANDIDATES:\nXRPUSD: momentum 2.00%, candidateScore 70\nPAPER ACCOUNT: cash=1"
        val withBuys = localChatAnswer("Hvad skal jeg købe?", quant + scanner, false)
        assertTrue(withBuys.startsWith("Cloud-AI er ikke tilgængelig"))
        // BBB (80) must come before AAA (60); with buys present, neither the SELL nor the scanner
        // row may appear.
        assertTrue(withBuys.indexOf("BBB: købssignal") in 0 until withBuys.indexOf("AAA: købssignal"))
        assertFalse(withBuys.contains("CCC") || withBuys.contains("XRPUSD"))
        // Turning every BUY into HOLD makes the answer say there is no confirmed BUY and list the
        // scanner row instead; empty context gives the missing-data message.
        val noBuys = localChatAnswer("?", quant.replace("BUY", "HOLD") + scanner, false)
        assertTrue(noBuys.contains("Ingen bekræftet BUY") && noBuys.contains("XRPUSD: momentum"))
        assertTrue(localChatAnswer("?", "", false).contains("Der mangler analyse-data"))
    }

    @Test
    fun unreadableStoredMessagesGiveTheGreeting() {
        // Stored text that is not JSON must not break loading; the view model starts over with
        // only the greeting.
        app.getSharedPreferences("g82_chat_memory", Application.MODE_PRIVATE).edit().putString("messages", "{not json").commit()
        val messages = G82ChatViewModel(app).state.value.messages
        assertEquals(1, messages.size)
        assertTrue(messages.single().text.startsWith("Hej! Jeg er G82 AI"))
    }
}
