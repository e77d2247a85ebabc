/*
 * Turns the trading engine's English, code-like AI texts into Danish sentences and shows them in
 * two Compose views: a live status card built from a TradingUiState, and a dialog that explains
 * one AiTradeActivity. Data flows one way. The composables read state fields and pass free text
 * through humanAiReason, humanAiDetail or humanAction before display. dkNumber and firstNumber sit
 * beneath those translators as number helpers. The translators match fixed phrases and regex
 * layouts, so they only understand text in the exact shapes checked here and pass anything else
 * through largely unchanged. None of the text helpers keep state between calls.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.belrabex.ai.data.AccountMode
import dk.belrabex.ai.data.AiTradeActivity
import dk.belrabex.ai.data.ExecutionMode
import dk.belrabex.ai.data.SignalAction
import dk.belrabex.ai.data.TradingUiState
import dk.belrabex.ai.data.learningStats
import java.util.Locale
import kotlin.math.abs

/**
 * Formats a numeric string in Danish style, with fewer decimals the larger the magnitude. It then
 * drops trailing zeros and swaps the decimal point for a comma. For example, "1234.5" gets 2
 * decimals ("1234.50") and ends as "1234,5"; "12.000" gets 3 decimals and trims to "12"; "0.00012"
 * gets 5 and ends as "0,00012". At least two decimals are always printed, so the zero trim stops
 * at the '.' and never eats integer zeros: "100" becomes "100.00", then "100.", then "100".
 */
private fun dkNumber(value: String): String {
    // Input that is not a plain number, such as "5%" or "1,5", is returned untouched rather than
    // failing.
    val n = value.toDoubleOrNull() ?: return value
    // The bands compare the absolute value, so negatives get the same precision as positives:
    // "-0.5" falls in the 5-decimal band and ends as "-0,5".
    val decimals = when {
        abs(n) >= 100 -> 2
        abs(n) >= 10 -> 3
        abs(n) >= 1 -> 4
        else -> 5
    }
    // Formatted with '.' as separator so the trimming below works on any device locale
    return String.format(Locale.ROOT, "%.${decimals}f", n)
        .trimEnd('0')
        .trimEnd('.')
        .replace('.', ',')
}

/**
 * Returns the first optionally negative decimal found in the text, or null when there is none. For
 * "RSI(14) 72.3" it yields 14, which is why the RSI branch cuts the text before calling it.
 */
private fun firstNumber(text: String): Double? =
    Regex("""-?\d+(?:\.\d+)?""").find(text)?.value?.toDoubleOrNull()

/**
 * Splits a bullet-separated reason into parts and rewrites each recognised part as a Danish
 * sentence, joining the results with single spaces. Parts are matched on their lowercased text, so
 * input case does not matter. Unrecognised parts are kept verbatim in their original case. A blank
 * input is returned as is, and empty fragments from doubled or trailing bullets are dropped before
 * matching.
 */
fun humanAiReason(reason: String): String {
    if (reason.isBlank()) return reason
    return reason
        .split("•")
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .mapNotNull { part ->
            val lower = part.lowercase(Locale.ROOT)
            // Branches are tried top to bottom and the first hit wins. A part that mentions a 1h
            // trend together with the EMA phrase is therefore never checked against the RSI, ADX
            // or headline rules, so reorder these conditions with care.
            when {
                "1h trend" in lower && "ema20 is above ema50" in lower -> "Den korte trend peger op."
                "1h trend" in lower && "ema20 is below ema50" in lower -> "Den korte trend peger ned."
                "4h trend" in lower && ("bullish" in lower || "above" in lower) -> "4-timers trenden peger også op."
                "4h trend" in lower && ("bearish" in lower || "below" in lower) -> "4-timers trenden peger også ned."
                // Reads the number after the first ')' so that the period in "RSI(14)" is skipped:
                // "RSI(14) 72.3" gives 72.3, not 14. When nothing numeric follows the bracket, it
                // falls back to the first number in the whole part.
                lower.startsWith("rsi") -> {
                    val value = firstNumber(part.substringAfter(')')) ?: firstNumber(part)
                    // The high checks run first, and the 30 check runs before the 45 check. So 80
                    // gives the very-high buying text, 65 strong buying, 25 very-high selling, 40
                    // mild selling and 50 balance. Values print truncated, so 72.9 shows as 72.
                    when {
                        value == null -> "Købspresset er vurderet."
                        value >= 75 -> "Købspresset er meget højt (${value.toInt()}), så kursen kan være strakt."
                        value >= 60 -> "Købspresset er forholdsvis stærkt (${value.toInt()})."
                        value <= 30 -> "Salgspresset er meget højt (${value.toInt()}), så kursen kan være presset langt ned."
                        value <= 45 -> "Salgspresset er lidt stærkere end købspresset (${value.toInt()})."
                        else -> "Køb og salg er nogenlunde i balance (${value.toInt()})."
                    }
                }
                // Uses the first number in the part. Below 18 reads as weak, 18 up to below 25 as
                // medium, and 25 or more as strong; for example, 21.4 is medium.
                lower.startsWith("adx") -> {
                    val value = firstNumber(part)
                    when {
                        value == null -> "Trendstyrken er vurderet."
                        value < 18 -> "Trenden er svag lige nu."
                        value < 25 -> "Trenden har middel styrke."
                        else -> "Trenden er tydelig og forholdsvis stærk."
                    }
                }
                "macd histogram positive" in lower -> "Momentum er positivt."
                "macd histogram negative" in lower -> "Momentum er svækket."
                "pattern model" in lower -> {
                    // Reads the number after the first ':' (or from the whole part when there is
                    // no colon) as a percent chance that the next hour closes higher. 55 or more
                    // is supportive, 45 or less is cautious, and anything between is neutral. So
                    // 50.7 is neutral and prints as 50 %.
                    val value = firstNumber(part.substringAfter(':'))
                    when {
                        value == null -> "Mønstermodellen har også vurderet bevægelsen."
                        value >= 55 -> "Mønstermodellen støtter handlen og ser cirka ${value.toInt()} % chance for, at næste time lukker højere."
                        value <= 45 -> "Mønstermodellen er mere forsigtig og ser kun cirka ${value.toInt()} % chance for, at næste time lukker højere."
                        else -> "Mønstermodellen er næsten neutral med cirka ${value.toInt()} % chance for, at næste time lukker højere."
                    }
                }
                "headlines" in lower && "positive" in lower -> "De seneste relevante nyheder peger mest positivt."
                "headlines" in lower && "negative" in lower -> "De seneste relevante nyheder peger mest negativt."
                "models disagree" in lower -> "AI-modellerne er ikke enige, så sikkerheden er lavere."
                "no high-confidence edge" in lower -> "AI’en kan ikke se en tydelig fordel lige nu."
                else -> part
            }
        }
        .joinToString(" ")
}

/**
 * Rewrites an order detail line by trying three fixed layouts in turn: entry plan, buy fill and
 * sell fill. It builds a Danish sentence from the captured fields of the first layout that
 * matches. Because the output is built only from captures, text around a match is dropped; only
 * the sell layout keeps everything after the source field. With no match, the line falls back to
 * phrase replacement. Numbers are captured as digits and dots only, so signed or comma-formatted
 * values do not fit these layouts.
 */
private fun humanAiDetail(detail: String): String {
    val entryStop = Regex(
        """Entry\s+([0-9.]+)\s*•\s*stop\s+([0-9.]+)\s*•\s*target\s+([0-9.]+)\s*•\s*størrelse\s+([0-9.]+)""",
        RegexOption.IGNORE_CASE,
    ).find(detail)
    if (entryStop != null) {
        // Example: "Entry 1.2345 • stop 1.2 • target 1.3 • størrelse 250" becomes a line with
        // bought at 1,2345, stop-loss 1,2, target 1,3 and amount 250.
        val (entry, stop, target, size) = entryStop.destructured
        return "Købt til ${dkNumber(entry)} • Stop-loss ${dkNumber(stop)} • Mål ${dkNumber(target)} • Beløb ${dkNumber(size)}"
    }

    val buyFill = Regex(
        """Fill\s+([0-9.]+)\s*•\s*([0-9.]+)%\s*fyldt\s*•\s*slippage\s*([0-9.]+)%\s*•\s*([0-9]+)ms\s*•\s*stop\s+([0-9.]+)\s*•\s*target\s+([0-9.]+)""",
        RegexOption.IGNORE_CASE,
    ).find(detail)
    if (buyFill != null) {
        val (price, fill, slippage, latency, stop, target) = buyFill.destructured
        // The fill percent is truncated to a whole number, and an unparsable capture such as
        // "1.2.3" counts as 100. 99 or more, such as 99.6, reads as fully filled; 85.2 reads as
        // 85% filled. Latency is shown raw because its pattern allows only digits.
        val fillPct = fill.toDoubleOrNull()?.toInt() ?: 100
        val fillText = if (fillPct >= 99) "Hele ordren blev gennemført" else "$fillPct% af ordren blev gennemført"
        return "Købt til ${dkNumber(price)} • $fillText • Prisen gled ${dkNumber(slippage)}% ved købet • Ordren tog ca. $latency ms • Stop-loss ${dkNumber(stop)} • Mål ${dkNumber(target)}"
    }

    val sellFill = Regex(
        """Exit\s+([0-9.]+)\s*•\s*([0-9.]+)%\s*fyldt\s*•\s*slippage\s*([0-9.]+)%\s*•\s*P/L\s+([^•]+)\s*•\s*kilde\s+([^•]+)(.*)""",
        RegexOption.IGNORE_CASE,
    ).find(detail)
    if (sellFill != null) {
        val (price, fill, slippage, pnl, source, rest) = sellFill.destructured
        val fillPct = fill.toDoubleOrNull()?.toInt() ?: 100
        val fillText = if (fillPct >= 99) "Hele salget blev gennemført" else "$fillPct% af salget blev gennemført"
        // Source codes are swapped for Danish causes. The RAPID and AUTO prefixes map to the same
        // phrase, and an unknown code passes through trimmed but untranslated.
        val reason = source.trim()
            .replace("RAPID_TARGET", "målet blev nået", ignoreCase = true)
            .replace("AUTO_TARGET", "målet blev nået", ignoreCase = true)
            .replace("RAPID_STOP", "stop-loss blev ramt", ignoreCase = true)
            .replace("AUTO_STOP", "stop-loss blev ramt", ignoreCase = true)
            .replace("RAPID_SIGNAL", "AI’en ændrede vurdering", ignoreCase = true)
            .replace("AUTO_SIGNAL", "AI’en ændrede vurdering", ignoreCase = true)
        // The tail after the source holds an optional learning note. Its bullet label and stock
        // phrases are relabelled in place, and everything else in it is appended unchanged after
        // the cause.
        val learning = rest
            .replace("• Læring:", " • Det lærte AI’en:", ignoreCase = true)
            .replace("Trade vandt", "Handlen gav gevinst på", ignoreCase = true)
            .replace("Trade tabte", "Handlen gav tab på", ignoreCase = true)
            .replace("Setup'et", "Denne type handel", ignoreCase = true)
        // P/L is shown trimmed but not reformatted, because its capture accepts any text up to the
        // next bullet, including signs or units.
        return "Solgt til ${dkNumber(price)} • $fillText • Prisen gled ${dkNumber(slippage)}% ved salget • Resultat ${pnl.trim()} • Årsag: $reason$learning"
    }

    // Fallback for lines that fit none of the layouts. Case-insensitive replacements are applied
    // in order, so partly matching English detail text still comes out partly Danish.
    return detail
        .replace("Exit ", "Solgt til ", ignoreCase = true)
        .replace("P/L", "Resultat", ignoreCase = true)
        .replace("kilde", "årsag", ignoreCase = true)
        .replace("RAPID_TARGET", "målet blev nået", ignoreCase = true)
        .replace("AUTO_TARGET", "målet blev nået", ignoreCase = true)
        .replace("RAPID_STOP", "stop-loss blev ramt", ignoreCase = true)
        .replace("AUTO_STOP", "stop-loss blev ramt", ignoreCase = true)
        .replace("RAPID_SIGNAL", "AI’en ændrede vurdering", ignoreCase = true)
        .replace("AUTO_SIGNAL", "AI’en ændrede vurdering", ignoreCase = true)
        .replace("slippage", "prisglidning", ignoreCase = true)
        .replace("partial fill", "delvis handel", ignoreCase = true)
}

/**
 * Maps an action code to an uppercase Danish label regardless of the input's case. An unknown code
 * is returned with its original casing.
 */
private fun humanAction(action: String): String = when (action.uppercase(Locale.ROOT)) {
    "BUY" -> "KØB"
    "SELL" -> "SÆLG"
    "STOP" -> "STOPPET"
    "TARGET" -> "MÅL NÅET"
    "REJECT" -> "SPRANG OVER"
    "RISK" -> "RISIKO"
    "MODE" -> "TILSTAND"
    else -> action
}

/**
 * Translates a status line through a fixed chain of case-insensitive replacements, each applied to
 * the result of the previous one. The two regexes run first: "model 72% · lærer 3/5" becomes
 * "AI-vurdering 72% · 3/5 lignende erfaringer", and "score 64" becomes "styrke 64/100".
 * Model-specific phrases such as "Quant BUY" are replaced before the generic ": BUY" forms, which
 * then catch only what is left.
 */
fun humanStatus(text: String): String = text
    .replace(Regex("""model\s+(\d+)%\s*·\s*lærer\s+(\d+)/5""", RegexOption.IGNORE_CASE), "AI-vurdering $1% · $2/5 lignende erfaringer")
    .replace(Regex("""score\s+(\d+)""", RegexOption.IGNORE_CASE), "styrke $1/100")
    .replace("realistisk fill-model", "realistisk handelssimulering", ignoreCase = true)
    .replace("trade-minder", "handler at lære af", ignoreCase = true)
    .replace("historisk win rate", "historisk andel vundne handler", ignoreCase = true)
    .replace("kunne fyldes", "kunne gennemføres", ignoreCase = true)
    .replace("UPTREND", "stigende marked", ignoreCase = true)
    .replace("DOWNTREND", "faldende marked", ignoreCase = true)
    .replace("RANGE", "sidevægts marked", ignoreCase = true)
    .replace("HIGH VOL", "store udsving", ignoreCase = true)
    .replace("NORMAL VOL", "normale udsving", ignoreCase = true)
    .replace("LOW VOL", "små udsving", ignoreCase = true)
    .replace("Quant BUY", "Kort model: køb", ignoreCase = true)
    .replace("Quant SELL", "Kort model: sælg", ignoreCase = true)
    .replace("Quant WAIT", "Kort model: venter", ignoreCase = true)
    .replace("Swing BUY", "Lang model: køb", ignoreCase = true)
    .replace("Swing SELL", "Lang model: sælg", ignoreCase = true)
    .replace("Swing WAIT", "Lang model: venter", ignoreCase = true)
    .replace("Global BUY", "Nyheder/makro: køb", ignoreCase = true)
    .replace("Global SELL", "Nyheder/makro: sælg", ignoreCase = true)
    .replace("Global WAIT", "Nyheder/makro: venter", ignoreCase = true)
    .replace(": HOLD", ": VENTER", ignoreCase = true)
    .replace(": BUY", ": KØB", ignoreCase = true)
    .replace(": SELL", ": SÆLG", ignoreCase = true)

/** AI-statuskort med läge, signaler och lärande. */
@Composable
fun G82AiLiveCard(tradingState: TradingUiState) {
    // Maps the execution mode to the short label in the header pill. Because it is a when
    // expression, it must cover every mode, so a new mode needs a label here before this compiles.
    val mode = tradingState.executionMode
    val modeName = when (mode) {
        ExecutionMode.MANUAL -> "MANUAL"
        ExecutionMode.SEMI_AUTO -> "SEMI-AUTO"
        ExecutionMode.FULL_AUTO -> "NORMAL AUTO"
        ExecutionMode.RAPID_AUTO -> "RAPID BURST"
    }
    // AI trading counts as active only on a paper account in full or rapid auto mode. This flag
    // picks the subtitle and switches the mode pill from amber to mint.
    val aiTrading = tradingState.mode == AccountMode.PAPER &&
        (tradingState.executionMode == ExecutionMode.FULL_AUTO || tradingState.executionMode == ExecutionMode.RAPID_AUTO)
    // Counts symbols whose current signal is BUY, shown next to the total number of signal entries
    // in the first metric.
    val buyCount = tradingState.signals.values.count { it.action == SignalAction.BUY }
    // Summary built from the stored trade memories. The card reads the closed-trade count, wins
    // and win rate from it, and derives losses as closed trades minus wins.
    val learning = learningStats(tradingState.tradeMemories)
    // All per-symbol details below depend on the focus symbol. When it is null, every lookup is
    // null, the sample count falls back to 0.0 and the symbol section is not drawn.
    val focus = tradingState.aiFocusSymbol
    val focusRegime = focus?.let { tradingState.regimes[it] }
    val focusConfidence = focus?.let { tradingState.calibratedConfidence[it] }
    val focusSetupLearning = focus?.let { tradingState.setupLearning[it] }
    val focusSamples = focusSetupLearning?.effectiveSamples ?: 0.0
    val focusRapidEdge = focus?.let { tradingState.rapidEdgePct[it] }
    val focusEnsemble = focus?.let { tradingState.ensemble[it] }

    G82Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(42.dp).background(G82Mint.copy(alpha = .14f), RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Outlined.AutoAwesome, contentDescription = null, modifier = Modifier.size(23.dp), tint = G82Mint) }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("G82 AI LIGE NU", color = G82Text, fontSize = 14.sp, fontWeight = FontWeight.Black)
                Text(if (aiTrading) "AI må handle på testkontoen" else "AI analyserer markedet", color = G82Muted, fontSize = 8.sp)
            }
            G82Pill(modeName, if (aiTrading) G82Mint else G82Amber, true)
        }
        Spacer(Modifier.height(11.dp))
        Surface(shape = RoundedCornerShape(12.dp), color = G82Panel2, border = BorderStroke(1.dp, G82Line)) {
            Column(Modifier.padding(horizontal = 11.dp, vertical = 9.dp)) {
                // Same paper-and-auto test as the header. Here it chooses a check mark and mint
                // colour for the first rule line.
                val paperAuto = tradingState.mode == AccountMode.PAPER &&
                    (tradingState.executionMode == ExecutionMode.FULL_AUTO || tradingState.executionMode == ExecutionMode.RAPID_AUTO)
                Text("Hvad AI’en gør ved kontoen", color = G82Teal, fontSize = 8.sp, fontWeight = FontWeight.ExtraBold)
                // Each rule row is a triple of marker, text and marker colour. Only the marker
                // takes that colour; the text is drawn muted in every row.
                listOf(
                    Triple(
                        if (paperAuto) "✓" else "•",
                        "Demo/Paper: AI må åbne og lukke automatisk.",
                        if (paperAuto) G82Mint else G82Muted,
                    ),
                    Triple("•", "Risiko pr. handel: ${tradingState.positionSizePct.formatNumber(2)}% af kontoen.", G82Muted),
                    Triple("•", "LIVE: AI må analysere og foreslå, men ikke sende IG-ordrer.", G82Amber),
                    Triple("•", "Der åbnes kun nye gyldige setups; dagligt tab stopper AI-trading.", G82Muted),
                ).forEach { (marker, text, color) ->
                    Row(verticalAlignment = Alignment.Top) {
                        Text(marker, color = color, fontSize = 8.sp, fontWeight = FontWeight.Black, modifier = Modifier.width(12.dp))
                        Text(text, color = G82Muted, fontSize = 8.sp, lineHeight = 11.sp, modifier = Modifier.weight(1f))
                    }
                }
            }
        }
        Spacer(Modifier.height(9.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Three equal-weight tiles: signal entries examined, BUY signals, and open positions.
            AiMetric("KIGGET PÅ", tradingState.signals.size.toString(), Modifier.weight(1f))
            AiMetric("KØBSSIGNALER", buyCount.toString(), Modifier.weight(1f))
            AiMetric("ÅBNE HANDLER", tradingState.positions.size.toString(), Modifier.weight(1f))
        }
        Spacer(Modifier.height(9.dp))
        Surface(shape = RoundedCornerShape(12.dp), color = G82Mint.copy(alpha = .06f), border = BorderStroke(1.dp, G82Mint.copy(alpha = .25f))) {
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                // Weight given to symbol-specific learning, computed by specificLearningWeight
                // from the effective sample count. It is 0.0 when there is no focus symbol or no
                // learning entry for it.
                val learningBlendWeight = focusSetupLearning
                    ?.let { specificLearningWeight(it.effectiveSamples) }
                    ?: 0.0
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Hvad AI'en lærer af: ${learning.wins} gevinster og ${learning.closedTrades - learning.wins} tab",
                        modifier = Modifier.weight(1f),
                        color = G82Text,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    G82Pill(learning.closedTrades.toString(), G82Mint, true)
                }
                // With no closed trades, the text describes the starting state. Otherwise the win
                // rate is shown truncated, so 66.7 appears as 66%.
                Text(
                    if (learning.closedTrades == 0) {
                        "AI-modellen begynder nøgtern, men modstandere, næste-time-modellen og makrofiltrene arbejder allerede."
                    } else {
                        "Dens gevinstrate er ${learning.winRatePct.toInt()}%. Tab bliver også brugt til bedre sizing, strengere adgang og færre impulsive køb."
                    },
                    color = G82Muted,
                    fontSize = 8.sp,
                    lineHeight = 11.sp,
                )
                // Symbol section. The regime label is prefixed only when a regime exists for the
                // symbol; otherwise only the strategy-mix text is shown.
                focus?.let { symbol ->
                    Text(
                        (focusRegime?.let { AIBrain.regimeLabel(it, symbol) }?.let { "Markedstilstand: $it • " } ?: "") +
                            "Strategimix aktiv",
                        color = G82Teal,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The weighted ensemble score defaults to 0.0 when the symbol has no
                        // ensemble entry. In the text beside it, the three weights are multiplied
                        // by 100 before formatting.
                        G82Pill(
                            "KOL ${(focusEnsemble?.weightedScore ?: 0.0).formatNumber(2)}",
                            G82Teal,
                            true,
                        )
                        Spacer(Modifier.width(5.dp))
                        Text(
                            focusEnsemble?.let {
                                "Kort ${(it.quantWeight * 100).pct()} / lang ${(it.swingWeight * 100).pct()} / nyhed ${(it.globalWeight * 100).pct()}"
                            } ?: "Ensemble venter på prisdata",
                            Modifier.weight(1f),
                            color = G82Muted,
                            fontSize = 7.5.sp,
                        )
                    }
                    // The calibrated confidence row is drawn only when a value exists for the
                    // focus symbol.
                    focusConfidence?.let { confidence ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "Kalibreret risiko-sikkerhed",
                                Modifier.weight(1f),
                                color = G82Muted,
                                fontSize = 7.5.sp,
                            )
                            G82Pill(confidence.pct(), G82Mint, true)
                        }
                    }
                    // The experience row appears only with a positive effective sample count.
                    // Samples print truncated, and the pill's text and colour both come from that
                    // same count.
                    if (focusSamples > 0.0) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "Markedspecifik erfaring ${focusSamples.toInt()} • vægt ${learningBlendWeight.pct()}",
                                Modifier.weight(1f),
                                color = G82Amber,
                                fontSize = 7.5.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            G82Pill(
                                setupLearning(focusSamples),
                                learningColor(focusSamples),
                                true,
                            )
                        }
                    }
                    // Net edge is shown only in RAPID_AUTO, and only when an edge value exists for
                    // the focus symbol. The label uses setup-learning details when present and a
                    // generic caption otherwise.
                    if (tradingState.executionMode == ExecutionMode.RAPID_AUTO) {
                        val edge = focusRapidEdge
                        if (edge != null) {
                            val edgeDetails = tradingState.setupLearning[symbol]
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    edgeDetails?.let {
                                        "Setup-justering ${it.confidenceAdjustment} • pålidelighed ${it.reliability.formatNumber(2)}x"
                                    } ?: "Netto edge efter costs og slippage",
                                    Modifier.weight(1f),
                                    color = G82Muted,
                                    fontSize = 7.5.sp,
                                )
                                // Edge colour bands: 0.005 and above is mint, 0.001 up to below
                                // 0.005 is amber, and anything lower, including negatives, is red.
                                // For example, 0.003 is amber.
                                G82Pill(
                                    edge.pct(2),
                                    if (edge >= 0.005) G82Mint else if (edge >= 0.001) G82Amber else G82Red,
                                    true,
                                )
                            }
                        }
                    }
                }
            }
        }
        // Preview of the latest decision. The translated reason is capped at three lines.
        tradingState.latestAiActivity?.let { activity ->
            Spacer(Modifier.height(9.dp))
            Text("Seneste AI-beslutning", color = G82Muted, fontSize = 7.sp, fontWeight = FontWeight.Bold)
            Text(activity.title, color = G82Text, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Text(humanAiReason(activity.reason), color = G82Muted, fontSize = 8.sp, maxLines = 3, lineHeight = 11.sp)
        }
        // The cost and limit note appears only in RAPID_AUTO.
        if (tradingState.executionMode == ExecutionMode.RAPID_AUTO) {
            Spacer(Modifier.height(9.dp))
            Surface(shape = RoundedCornerShape(10.dp), color = G82Amber.copy(alpha = .09f)) {
                Text(
                    "Koster, slippage, præmie og udnyttet netto edge vises direkte på hver ordre. RAPID begrænses af daglig tabsgrænse, brugerens RAPID-grænse og live-kontrollen."
                    ,
                    modifier = Modifier.padding(9.dp),
                    color = G82Amber,
                    fontSize = 8.sp,
                )
            }
        }
    }
}

/**
 * Small tile with the value in large mint type above a tiny label. The caller's modifier sets the
 * width; the card passes equal weights so the three tiles share one row.
 */
@Composable
private fun AiMetric(label: String, value: String, modifier: Modifier) {
    Surface(modifier = modifier, shape = RoundedCornerShape(10.dp), color = G82Panel2) {
        Column(Modifier.padding(horizontal = 8.dp, vertical = 7.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(value, color = G82Mint, fontSize = 14.sp, fontWeight = FontWeight.Black)
            Text(label, color = G82Muted, fontSize = 6.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** Detaljerad AI-förklaring med åtgärdsknapp. */
@Composable
fun G82AiDecisionDialog(activity: AiTradeActivity, onDismiss: () -> Unit, onOpenTrade: (() -> Unit)?) {
    // Accent colour for the icon, heading and pill, matched on the exact action string. Unlike
    // humanAction, this match is case-sensitive, so "buy" falls through to the default blue.
    val tint = when (activity.action) {
        "BUY" -> G82Mint
        "SELL" -> G82Amber
        "STOP", "RISK" -> G82Red
        "TARGET" -> G82Mint
        else -> G82Blue
    }
    // The confirm slot stays empty when onOpenTrade is null, which leaves only the dismiss button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (onOpenTrade != null) {
                TextButton(onClick = onOpenTrade) {
                    DecisionOpenTradeLabel(activity)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { DialogDismissLabel() }
        },
        title = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.AutoAwesome, contentDescription = null, modifier = Modifier.size(21.dp), tint = tint)
                    Spacer(Modifier.width(8.dp))
                    Text("AI BESLUTNING", color = tint, fontSize = 11.sp, fontWeight = FontWeight.Black)
                }
                Spacer(Modifier.height(6.dp))
                Text(activity.title, color = G82Text, fontSize = 20.sp, fontWeight = FontWeight.Black, lineHeight = 24.sp)
            }
        },
        text = {
            Column {
                // The pill shows the Danish action label, and the reason below it goes through the
                // same translator as on the live card.
                G82Pill(humanAction(activity.action), tint, true)
                Spacer(Modifier.height(10.dp))
                Text("Hvorfor gjorde AI’en det?", color = G82Muted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                Text(humanAiReason(activity.reason), color = G82Text, fontSize = 13.sp, lineHeight = 18.sp)
                // The trade section is skipped for a blank detail, so activities without order
                // data show only the reason and the closing caution.
                if (activity.detail.isNotBlank()) {
                    Spacer(Modifier.height(9.dp))
                    Text("Handlen", color = G82Muted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    Text(humanAiDetail(activity.detail), color = G82Text.copy(alpha = .82f), fontSize = 11.sp, lineHeight = 16.sp)
                }
                Spacer(Modifier.height(10.dp))
                Text("AI’en kan tage fejl, og en handel kan give tab.", color = G82Muted, fontSize = 9.sp, lineHeight = 13.sp)
            }
        },
        shape = RoundedCornerShape(18.dp),
        containerColor = G82Panel,
    )
}
