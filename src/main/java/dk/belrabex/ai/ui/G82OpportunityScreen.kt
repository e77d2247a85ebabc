/*
 * Renders the opportunity screen as one LazyColumn: a status bar, a summary card, risk items, a
 * row of filter lenses, and then ranked candidate rows. Candidates come from buildOpportunities
 * over the intelligence, swing and trading state and are narrowed by a lens string held in
 * remembered state. Every tap on a lens rewrites that state, which recomposes the screen and
 * refilters the list. If the Buy lens leaves nothing, up to six raw scanner results from the
 * market state are listed instead. Tapping any row passes its symbol to onOpenTrade.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.belrabex.ai.data.GlobalResearchUiState
import dk.belrabex.ai.data.IntelligenceUiState
import dk.belrabex.ai.data.MarketScannerCandidate
import dk.belrabex.ai.data.MarketUiState
import dk.belrabex.ai.data.OpportunityCandidate
import dk.belrabex.ai.data.SignalAction
import dk.belrabex.ai.data.SwingUiState
import dk.belrabex.ai.data.TradingUiState
import dk.belrabex.ai.data.buildOpportunities

@Composable
fun G82OpportunityScreen(
    marketState: MarketUiState,
    intelligenceState: IntelligenceUiState,
    swingState: SwingUiState,
    tradingState: TradingUiState,
    globalResearchState: GlobalResearchUiState,
    onOpenTrade: (String) -> Unit,
) {
    // The lens starts at "Buy". remember keeps it across recompositions but not after the screen
    // leaves composition.
    var filter by remember { mutableStateOf("Buy") }
    // This is recomputed on every recomposition. The unfiltered list is also passed to the hero
    // card, so its counts ignore the chosen lens.
    val all = buildOpportunities(intelligenceState, swingState, tradingState)
    // "Macro" matches no candidate, so that lens always lands in the empty state. Swing treats a
    // null swingConfidence as 0, so such candidates never pass its 55 threshold. "All" and any
    // unknown string fall to else and keep everything.
    val opportunities = all.filter { candidate ->
        when (filter) {
            "Buy" -> candidate.action == SignalAction.BUY
            "Macro" -> false
            "Swing" -> (candidate.swingConfidence ?: 0) >= 55
            "High Confidence" -> candidate.confidence >= 70
            else -> true
        }
    }
    // The total never drops below the number of available assets. For example, a scannerTotal of 0
    // with 40 assets gives 40.
    val scanTotal = marketState.scannerTotal.coerceAtLeast(marketState.availableAssets.size)

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(G82Bg),
        contentPadding = PaddingValues(bottom = 14.dp),
    ) {
        item { G82CoinToolbar(marketState) }
        item { Spacer(Modifier.height(6.dp)) }
        item { OpportunityHero(scanTotal, marketState, all) }
        // Blank risk level or regime strings are replaced by default text before they are passed
        // on.
        opportunityRiskItem(globalResearchState.riskLevel.ifBlank { "MEDIUM" }, globalResearchState.marketRegime.ifBlank { "Local scanner active" }, globalResearchState)
        // The lens callback writes filter directly. The strings emitted by MarketLensRow must
        // match the branches of the when above.
        item { MarketLensRow(filter) { filter = it } }

        // With no ranked buy candidates, fall back to the raw scanner results
        if (opportunities.isEmpty() && filter == "Buy") {
            item {
                G82Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                    Text("No ranked candidates yet. Scanner raw data:", color = G82Text, fontSize = 9.sp)
                    Spacer(Modifier.height(8.dp))
                }
            }
            // take(6).size limits the count to min(6, size), so indexing the full list stays in
            // range. With 10 scanner results, rows 1 to 6 show. With none, only the header card
            // above appears.
            items(marketState.scannerCandidates.take(6).size) { index ->
                val candidate = marketState.scannerCandidates[index]
                ScannerCandidateRow(index + 1, candidate, onOpenTrade)
            }
        } else if (opportunities.isEmpty()) {
            // Reached for every lens except Buy when nothing matches, which includes Macro every
            // time.
            item { G82EmptyState("No opportunities found", "Try another filter or let the scanner refresh.") }
        } else {
            items(opportunities.size) { index ->
                OpportunityRow(index + 1, opportunities[index], onOpenTrade)
            }
        }
    }
}

/**
 * Lays out one ranked candidate as a clickable card: a rank badge, the asset circle, symbol and
 * score details, an action pill tinted by actionTint, the large buy score and a reason line. The
 * rank is zero-padded to two digits, so 3 shows as "03" and 12 stays "12".
 */
@Composable private fun OpportunityRow(rank: Int, candidate: OpportunityCandidate, onOpenTrade: (String) -> Unit) {
    val color = actionTint(candidate.action)
    G82Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clickable { onOpenTrade(candidate.symbol) },
        padding = PaddingValues(horizontal = 12.dp, vertical = 11.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Surface(shape = RoundedCornerShape(8.dp), color = G82Panel2, border = BorderStroke(1.dp, G82Mint.copy(alpha = .35f))) {
                Box(Modifier.size(width = 27.dp, height = 34.dp), contentAlignment = Alignment.Center) {
                    Text(rank.toString().padStart(2, '0'), color = G82Text, fontSize = 9.sp, fontWeight = FontWeight.Black)
                }
            }
            Spacer(Modifier.width(9.dp))
            AssetCircle(candidate.symbol, 37)
            Spacer(Modifier.width(9.dp))
            Column(Modifier.weight(1f)) {
                Text(candidate.symbol, color = G82Text, fontSize = 13.sp, fontWeight = FontWeight.Black)
                // A missing swingConfidence is shown as 0%, the same value the Swing lens uses.
                Text("Buy score ${candidate.buyScore} • Quant ${candidate.quantScore} • Swing ${candidate.swingConfidence ?: 0}%", color = G82Muted, fontSize = 8.sp)
            }
            G82Pill(actionText(candidate.action), color, true)
            Spacer(Modifier.width(8.dp))
            Column(horizontalAlignment = Alignment.End) {
                Text(candidate.buyScore.toString(), color = color, fontSize = 20.sp, fontWeight = FontWeight.Black)
                Text("Buy score", color = G82Muted, fontSize = 7.sp)
            }
        }
        Spacer(Modifier.height(5.dp))
        // Long reasons are cut to two lines.
        Text(candidate.reason, color = G82Muted, fontSize = 8.sp, maxLines = 2)
    }
}

/**
 * Lays out a raw scanner result shown in the Buy fallback. The right-hand pill always reads
 * CHECKING in amber, whatever the candidate's score.
 */
@Composable private fun ScannerCandidateRow(rank: Int, candidate: MarketScannerCandidate, onOpenTrade: (String) -> Unit) {
    G82Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clickable { onOpenTrade(candidate.symbol) },
        padding = PaddingValues(horizontal = 12.dp, vertical = 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("#$rank", modifier = Modifier.width(28.dp), color = G82Muted, fontSize = 9.sp)
            AssetCircle(candidate.symbol, 34)
            Spacer(Modifier.width(9.dp))
            Column(Modifier.weight(1f)) {
                Text(candidate.symbol, color = G82Text, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(candidate.description, color = G82Muted, fontSize = 7.sp, maxLines = 1)
            }
            Column(horizontalAlignment = Alignment.End) {
                // Values of zero or more get an explicit "+" and mint colour, and negatives take
                // their minus sign from format and show in red. For example, 1.234 gives "+1.23%",
                // -0.5 gives "-0.50%" and 0 gives "+0.00%". format uses the default locale, so the
                // decimal separator can vary.
                Text("${if (candidate.changePercent >= 0) "+" else ""}${"%.2f".format(candidate.changePercent)}%", color = if (candidate.changePercent >= 0) G82Mint else G82Red, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text("scanner ${candidate.score}", color = G82Muted, fontSize = 7.sp)
            }
            Spacer(Modifier.width(8.dp))
            G82Pill("CHECKING", G82Amber, true)
        }
    }
}

/**
 * "Live" shows only when there is no lastError and at least one quote. A failed fetch or an empty
 * quote map both show the other label.
 */
@Composable
private fun G82CoinToolbar(marketState: MarketUiState) =
    G82TopBar(if (marketState.lastError == null && marketState.quotes.isNotEmpty()) "Live" else "Forbinder")

/**
 * Shows scan progress against scanTotal plus three counts: buy actions among all candidates, all
 * analysed candidates, and raw scanner candidates. None of these counts depend on the lens filter.
 */
@Composable
private fun OpportunityHero(scanTotal: Int, marketState: MarketUiState, all: List<OpportunityCandidate>) {
    G82Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Text("AI Muligheder", color = G82Text, fontSize = 17.sp, fontWeight = FontWeight.Black)
        Text("Scanning ${marketState.scannerProgress}/$scanTotal markets", color = G82Muted, fontSize = 9.sp)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            G82Pill("${all.count { it.action == SignalAction.BUY }} KØB", G82Mint, true)
            G82Pill("${all.size} ANALYSERET", G82Blue, true)
            G82Pill("${marketState.scannerCandidates.size} SCANNER", G82Amber, true)
        }
    }
    Spacer(Modifier.height(10.dp))
}

/**
 * Draws the five lenses in fixed order, filling the selected one in mint and the others in the
 * panel colour. A tap reports the lens name through onSelect, and the caller stores it as the new
 * filter.
 */
@Composable
private fun MarketLensRow(selected: String, onSelect: (String) -> Unit) {
    Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf("Buy", "Swing", "High Confidence", "Macro", "All").forEach { lens ->
            Surface(
                modifier = Modifier.clickable { onSelect(lens) },
                shape = RoundedCornerShape(16.dp),
                color = if (lens == selected) G82Mint else G82Panel,
                border = BorderStroke(1.dp, G82Line),
            ) { Label(lens == selected, lens) }
        }
    }
    Spacer(Modifier.height(6.dp))
}
