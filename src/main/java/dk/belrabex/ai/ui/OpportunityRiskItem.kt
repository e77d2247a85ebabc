/*
 * Adds a single lazy-list item holding a card for the market regime. The card shows a title, the
 * regime name with its first character uppercased, a summary of up to three lines, and a risk
 * pill. A 10dp spacer follows the card inside the same item.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.belrabex.ai.data.GlobalResearchUiState

/**
 * A blank summary falls back to the fixed scanner message. The pill is G82Red only for exactly
 * "HIGH" or "EXTREME", case-sensitive, so "high" or "MEDIUM" show G82Amber. For example, regime
 * "bull" displays as "Bull".
 */
fun LazyListScope.opportunityRiskItem(risk: String, regime: String, globalResearchState: GlobalResearchUiState) = item { G82Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) { Text("Market Regime", color = G82Text, fontSize = 13.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.height(8.dp)); Row(verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text(regime.replaceFirstChar { it.uppercase() }, color = G82Text, fontSize = 16.sp, fontWeight = FontWeight.Black); Text(globalResearchState.summary.ifBlank { "Local scanner + quant models are running independently of the global AI quota." }, color = G82Muted, fontSize = 8.sp, lineHeight = 12.sp, maxLines = 3) }; G82Pill("$risk RISK", if (risk == "HIGH" || risk == "EXTREME") G82Red else G82Amber, true) } }; Spacer(Modifier.height(10.dp)) }
