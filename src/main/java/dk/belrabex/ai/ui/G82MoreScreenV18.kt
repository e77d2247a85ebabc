/*
 * Builds the More tab as one scrolling list: a top bar, five menu rows that share one `open`
 * state, then fixed sections for the account, automatic trading, risk limits, alerts, the forecast
 * audit and about. Trading, market and research data arrive as read-only state. Every change
 * leaves through the caller's callbacks. The tab keeps only UI state of its own: which row is open
 * and three notification switches. The same switch objects go both to NotificationsItem and to
 * AlertsSection. ExchangeKeysItem and KeyField supply the expandable form for the LIVE API key and
 * secret.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.belrabex.ai.data.AccountMode
import dk.belrabex.ai.data.ExecutionMode
import dk.belrabex.ai.data.GlobalResearchUiState
import dk.belrabex.ai.data.MarketUiState
import dk.belrabex.ai.data.TradingUiState
import dk.belrabex.ai.data.paperEquity

/** The More tab: AI and execution, risk, notifications, settings, account, forecast audit and about. */
@Composable
fun G82MoreScreenV18(
    trading: TradingUiState,
    market: MarketUiState,
    globalResearch: GlobalResearchUiState,
    onExecutionModeChange: (ExecutionMode) -> Unit,
    onBootstrapScan: () -> Unit,
    onSaveExchangeKeys: (String, String) -> Unit,
    onToggleAutoTrading: (Boolean) -> Unit,
    onModeChange: (AccountMode) -> Unit,
    onRiskChange: (Double?, Int?, Double?, Boolean?) -> Unit,
    onResetPaper: (Double) -> Unit,
) {
    // One menu row is open at a time: "ai", "risk", "noti", "settings" or "keys".
    val open = remember { mutableStateOf<String?>(null) }
    // The switches live only in this composition. `remember` keeps them across recompositions, but
    // they start as true again whenever the tab is recomposed from scratch, and nothing here
    // stores them.
    val signalsOn = remember { mutableStateOf(true) }
    val newsOn = remember { mutableStateOf(true) }
    val positionsOn = remember { mutableStateOf(true) }
    val equity = paperEquity(trading, market.quotes)
    // Only scored forecasts count here. An `evaluatedAt` of 0 marks a pending one, so the audit
    // figures below leave it out.
    val evaluated = trading.predictions.filter { it.evaluatedAt > 0L }
    LazyColumn(Modifier.fillMaxSize().background(G82Bg), contentPadding = PaddingValues(bottom = 14.dp)) {
        // The bar reads Forbinder until at least one quote exists and then Live. It does not look
        // at how fresh the quotes are.
        item { G82TopBar(if (market.quotes.isEmpty()) "Forbinder" else "Live") }
        // All five rows read and write the same `open` value, so opening one replaces whichever
        // row was open before.
        item { G82MoreScreenV18AiItem(open, globalResearch, trading, onExecutionModeChange) }
        item { RiskSettingsItem(trading, open, onRiskChange) }
        item { NotificationsItem(open, signalsOn, newsOn, positionsOn) }
        item { SettingsItem(open, onResetPaper) }
        item { ExchangeKeysItem(open, onSaveExchangeKeys) }
        item { Spacer(Modifier.height(8.dp)) }
        item {
            SettingsSection("Konto", Icons.Outlined.AccountBalance) {
                // The result shown is equity minus the starting balance: equity 10 250 on a 10 000
                // start gives +250. This reset button always passes 10_000.0 as the amount.
                StrategyModeSelector(trading, onModeChange, equity, equity - trading.startingBalance, onReset = { onResetPaper(10_000.0) })
            }
        }
        item {
            SettingsSection("Automatisk handel", Icons.Outlined.SmartToy) {
                // The switch shows as on for either FULL_AUTO or RAPID_AUTO. Which mode switching
                // on leads to is left to onToggleAutoTrading.
                V18Toggle("AI-handel på testkontoen", trading.executionMode == ExecutionMode.FULL_AUTO || trading.executionMode == ExecutionMode.RAPID_AUTO, onToggleAutoTrading)
                Spacer(Modifier.height(8.dp))
                G82MoreScreenSettingsContent(trading, onExecutionModeChange)
                Spacer(Modifier.height(10.dp))
                SmallControl("Scan markedet nu", Modifier.fillMaxWidth(), onBootstrapScan)
            }
        }
        item { SettingsSection("Risikogrænser", Icons.Outlined.Shield) { RiskSection(trading, onRiskChange) } }
        item { RiskControlsItem(trading, onRiskChange) }
        item { AlertsSection(signalsOn, newsOn, positionsOn) }
        item {
            // Hit rate is the percent of evaluated forecasts marked correct: 7 of 10 gives 70.0.
            // The average is the plain mean of `returnPct`, and the best forecast is the one with
            // the highest `returnPct`. On an empty list both figures are 0.0 and the best is null,
            // which avoids dividing by zero and the NaN that `average()` gives on an empty list.
            ForecastAuditSection(
                evaluated,
                if (evaluated.isEmpty()) 0.0 else evaluated.count { it.correct } * 100.0 / evaluated.size,
                if (evaluated.isEmpty()) 0.0 else evaluated.map { it.returnPct }.average(),
                evaluated.maxByOrNull { it.returnPct },
            )
        }
        item { G82AboutSection(onResetPaper, market, globalResearch) }
    }
}

/** API key and secret for the LIVE account; they are only stored. */
@Composable
private fun ExchangeKeysItem(open: MutableState<String?>, onSaveExchangeKeys: (String, String) -> Unit) {
    // Key and secret are held only in this row's remembered state. They disappear when the row
    // leaves composition.
    val key = remember { mutableStateOf("") }
    val secret = remember { mutableStateOf("") }
    V18MenuRow("Børs-API (LIVE)", "API-nøgle og secret til rigtige penge", Icons.Outlined.Key, open.value == "keys") {
        // Tapping closes the row when "keys" is open and otherwise makes it the open row, which
        // closes any other.
        open.value = if (open.value == "keys") null else "keys"
    }
    if (open.value == "keys") {
        V18Expand {
            KeyField("API-nøgle", key.value) { key.value = it }
            Spacer(Modifier.height(8.dp))
            KeyField("API-secret", secret.value) { secret.value = it }
            Spacer(Modifier.height(10.dp))
            SmallControl("Gem nøgler", Modifier.fillMaxWidth()) {
                // Both values go to the caller exactly as typed, blank or not. Afterwards only the
                // secret field is emptied, and the key stays in its field.
                onSaveExchangeKeys(key.value, secret.value)
                secret.value = ""
            }
        }
    }
}

/**
 * A one-line text field in a bordered panel. The label acts as a placeholder: it is drawn only
 * while the value is empty, and `inner()` draws the real input on top of it every time.
 */
@Composable
private fun KeyField(label: String, value: String, onValueChange: (String) -> Unit) {
    Surface(Modifier.fillMaxWidth().height(40.dp), shape = RoundedCornerShape(11.dp), color = G82Panel2, border = BorderStroke(1.dp, G82Line)) {
        Row(Modifier.padding(horizontal = 11.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            BasicTextField(value, onValueChange, Modifier.fillMaxWidth(), singleLine = true, textStyle = TextStyle(color = G82Text, fontSize = 11.sp),
                decorationBox = { inner -> if (value.isEmpty()) Text(label, color = G82Muted, fontSize = 11.sp, fontWeight = FontWeight.Normal); inner() })
        }
    }
}
