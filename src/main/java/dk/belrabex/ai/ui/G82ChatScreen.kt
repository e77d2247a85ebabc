/*
 * Renders a chat screen that lists chat messages with a few fixed extras, and sends user questions
 * upward through callbacks. The screen keeps only the draft text locally. Messages, the sending
 * flag and the top opportunity all come from the state objects passed in. The message list, the
 * "Nu bedst" card, a row of prompt chips and a fixed engine card scroll together. The input bar
 * sits pinned below them.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.belrabex.ai.data.G82ChatMessage
import dk.belrabex.ai.data.G82ChatUiState
import dk.belrabex.ai.data.IntelligenceUiState
import dk.belrabex.ai.data.SwingUiState
import dk.belrabex.ai.data.TradingUiState
import dk.belrabex.ai.data.buildOpportunities

/**
 * A send from the text field or a prompt chip goes through onAsk. The card's button passes the top
 * symbol to onOpenTrade.
 */
@Composable
fun G82ChatScreen(chatState: G82ChatUiState, intelligenceState: IntelligenceUiState, swingState: SwingUiState, tradingState: TradingUiState, onAsk: (String) -> Unit, onOpenTrade: (String) -> Unit) {
    // remember keeps the draft across recompositions but not across configuration changes. The
    // draft is cleared only after a successful send.
    var input by remember { mutableStateOf("") }
    // The first entry of buildOpportunities is recomputed on every recomposition. When the list is
    // empty, top is null and the "Nu bedst" card is left out.
    val top = buildOpportunities(intelligenceState, swingState, tradingState).firstOrNull()
    // Chip labels are sent to onAsk exactly as written, without trimming.
    val prompts = listOf("Bedste trade nu", "Hvorfor BUY?", "Find nye muligheder", "Forklar markedet", "Hvad påvirker olie?")
    Column(Modifier.fillMaxSize().background(G82Bg)) {
        // weight(1f) gives this column all height not used by the input bar, so the bar stays at
        // the bottom.
        Column(Modifier.weight(1f)) {
            G82TopBar("Live")
            Row(Modifier.padding(horizontal = 18.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("AI Chat", color = G82Text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // The spinner only signals the sending flag and does not disable the input or the
                // send button.
                if (chatState.sending) CircularProgressIndicator(Modifier.size(18.dp), color = G82Mint, strokeWidth = 2.dp)
            }
            Spacer(Modifier.height(8.dp))
            // Items appear in a fixed order: every message, then the optional top card, the prompt
            // row and the engine card. New messages are therefore inserted above the extras.
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                // Keys come from message ids. Compose requires lazy keys to be unique, so
                // duplicate ids fail at runtime.
                items(chatState.messages, key = { it.id }) { ChatBubble(it) }
                // The line combines symbol, actionText(action) and buyScore, for example a symbol,
                // its action text and "72%". The button hands only the symbol to onOpenTrade.
                if (top != null) item { G82Card { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text("Nu bedst", color = G82Text, fontWeight = FontWeight.Bold); Text("${top.symbol} · ${actionText(top.action)} · ${top.buyScore}%", color = G82Mint); TextButton(onClick = { onOpenTrade(top.symbol) }) { Text("Åbn paper-ticket") } } } }
                // Each chip gets weight(1f), so the five chips split the row width equally however
                // long their labels are.
                item { Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { prompts.forEach { PromptChip(it, Modifier.weight(1f)) { onAsk(it) } } } }
                // These lines are fixed text and do not read any state passed to the screen.
                item { G82Card { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { Text("AI Engine Integration", color = G82Text, fontWeight = FontWeight.Bold); listOf("Endpoint: 10.0.2.2:8010/generate", "Model: gemma4:latest", "Status: online/offline via app-scanner", "Fallback: lokal G82 forklaring").forEach { Text(it, color = G82Muted, fontSize = 10.sp) } } } }
            }
        }
        Surface(color = Color(0xFF04100C), border = BorderStroke(1.dp, G82Line)) {
            // imePadding lifts the row above the soft keyboard when it is shown.
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp).imePadding(), verticalAlignment = Alignment.CenterVertically) {
                Surface(Modifier.weight(1f).height(44.dp), shape = RoundedCornerShape(16.dp), color = G82Panel, border = BorderStroke(1.dp, G82Line)) {
                    // The decoration box draws the placeholder only while input is empty, then
                    // draws the real field on top.
                    Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) { BasicTextField(input, { input = it }, modifier = Modifier.weight(1f), singleLine = true, textStyle = TextStyle(color = G82Text, fontSize = 10.sp), decorationBox = { inner -> if (input.isEmpty()) Text("Spørg G82 om markedet...", color = G82Muted, fontSize = 10.sp); inner() }) }
                }
                Spacer(Modifier.width(8.dp))
                // The draft is trimmed before sending, so "  olie " is sent as "olie". A blank
                // draft such as "   " sends nothing and stays in the field.
                IconButton(onClick = { val q = input.trim(); if (q.isNotBlank()) { onAsk(q); input = "" } }, Modifier.size(44.dp).background(G82Mint, CircleShape)) {
                    Text("➤", color = Color(0xFF00342F), fontWeight = FontWeight.Black)
                }
            }
        }
    }
}

/**
 * Only the exact role "user" counts as the user. Any other role is shown left-aligned with the "G"
 * avatar.
 */
@Composable
private fun ChatBubble(message: G82ChatMessage) {
    val user = message.role == "user"
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (user) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        if (!user) {
            Box(Modifier.size(32.dp).background(G82Mint.copy(alpha = .15f), RoundedCornerShape(10.dp)).border(1.dp, G82Mint.copy(alpha = .45f), RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) { Text("G", color = G82Mint, fontWeight = FontWeight.Black) }
            Spacer(Modifier.width(8.dp))
        }
        // widthIn caps the bubble at 310.dp, so long text wraps instead of stretching across the
        // row.
        Surface(modifier = Modifier.widthIn(max = 310.dp), shape = RoundedCornerShape(17.dp), color = if (user) G82Mint else G82Panel2, border = if (user) null else BorderStroke(1.dp, G82Line)) {
            Text(message.text, modifier = Modifier.padding(horizontal = 13.dp, vertical = 11.dp), color = if (user) Color.Black else G82Text, fontSize = 10.sp, lineHeight = 14.sp)
        }
    }
}

/**
 * The caller's modifier is applied before clickable, so weights or sizes from the caller also
 * bound the tap area.
 */
@Composable
fun PromptChip(text: String, modifier: Modifier, onClick: () -> Unit) {
    Surface(modifier = modifier.clickable { onClick() }, shape = RoundedCornerShape(18.dp), color = G82Panel, border = BorderStroke(1.dp, G82Mint.copy(alpha = .45f))) {
        Text(text, modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp), color = G82Text, fontSize = 9.sp, textAlign = TextAlign.Center)
    }
}

/**
 * Forwards every argument unchanged and in order, with onOpenOpportunity becoming onOpenTrade.
 */
@Composable
fun G82ChatScreenV18(chat: G82ChatUiState, intelligence: IntelligenceUiState, swing: SwingUiState, trading: TradingUiState, onAsk: (String) -> Unit, onOpenOpportunity: (String) -> Unit) =
    G82ChatScreen(chat, intelligence, swing, trading, onAsk, onOpenOpportunity)
