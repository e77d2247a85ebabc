/*
 * Stateless building blocks for the More tab. Each composable draws only from its parameters and
 * reports taps or switch changes through callbacks, so selected, checked and locked state stays
 * with the caller. Selected items switch to mint fill or border, while unselected ones use
 * G82Panel2 with a G82Line border. V18Expand and SettingsSection wrap their content in a G82Card
 * padded 16dp on each side and add their own spacer below, so stacked sections need no extra gaps.
 * RiskBox and AuditMetric both render through the private MetricBox, so changing it restyles both.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The rows, boxes and controls of the More tab.

/** A menu row that opens its panel below; the chevron turns down while it is open. */
@Composable
fun V18MenuRow(title: String, sub: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area is also part of the touch target.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon badge is a 38dp rounded square in mint at 12% alpha, with the icon tinted full
        // mint.
        Box(Modifier.size(38.dp).background(G82Mint.copy(alpha = .12f), RoundedCornerShape(11.dp)), contentAlignment = Alignment.Center) {
            Icon(icon, null, tint = G82Mint, modifier = Modifier.size(21.dp))
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text all the leftover width, which keeps the chevron at the right
        // edge whatever the title length.
        Column(Modifier.weight(1f)) {
            Text(title, color = G82Text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(sub, color = G82Muted, fontSize = 9.sp)
        }
        // The row does not track whether it is open; the chevron follows only the selected flag
        // the caller passes in.
        Icon(if (selected) Icons.Outlined.ExpandMore else Icons.Outlined.ChevronRight, null, tint = G82Muted)
    }
}

/**
 * Places expanded panel content in a full-width card and adds an 8dp gap after it. The content
 * runs in the card's ColumnScope.
 */
@Composable
fun V18Expand(content: @Composable ColumnScope.() -> Unit) {
    G82Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp), content = content)
    Spacer(Modifier.height(8.dp))
}

/**
 * A pill button. The caller's modifier is applied before clickable, so the size and weight the
 * caller sets define the tap area.
 */
@Composable
fun V18Choice(text: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Surface(
        modifier.clickable(onClick = onClick), shape = RoundedCornerShape(11.dp),
        color = if (selected) G82Mint else G82Panel2, border = BorderStroke(1.dp, if (selected) G82Mint else G82Line),
    ) {
        // There is no horizontal padding, so the width comes only from the caller's modifier.
        // Selected text is black on mint; otherwise it uses G82Text on the panel colour.
        Text(text, Modifier.padding(vertical = 9.dp), color = if (selected) Color.Black else G82Text, fontSize = 10.sp,
            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

/**
 * A status line: a mint dot with "Aktiv" when ok, and an amber dot with "Ikke aktiv" otherwise.
 */
@Composable
fun V18AiStatus(label: String, ok: Boolean) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).background(if (ok) G82Mint else G82Amber, CircleShape))
        Spacer(Modifier.width(8.dp))
        Text(label, Modifier.weight(1f), color = G82Text, fontSize = 10.sp)
        Text(if (ok) "Aktiv" else "Ikke aktiv", color = if (ok) G82Mint else G82Amber, fontSize = 9.sp)
    }
}

/**
 * A one-line label with a switch at the end, using the same switch colours as ToggleSetting.
 */
@Composable
fun V18Toggle(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = G82Text, fontSize = 11.sp)
        Switch(checked, onCheckedChange, colors = SwitchDefaults.colors(checkedTrackColor = G82Mint, checkedThumbColor = Color.Black))
    }
}

/**
 * A titled card. The icon and title row is followed by a 10dp gap, and a 12dp spacer is added
 * after the card.
 */
@Composable
fun SettingsSection(title: String, icon: ImageVector, content: @Composable ColumnScope.() -> Unit) {
    G82Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = G82Mint, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text(title, color = G82Text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(10.dp))
        // The caller's content goes inside the same card column, below the title row.
        content()
    }
    Spacer(Modifier.height(12.dp))
}

/**
 * Like V18Toggle, but with a bold title over a smaller muted subtitle and 4dp vertical padding.
 */
@Composable
fun ToggleSetting(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = G82Text, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = G82Muted, fontSize = 8.sp)
        }
        Switch(checked, onCheckedChange, colors = SwitchDefaults.colors(checkedTrackColor = G82Mint, checkedThumbColor = Color.Black))
    }
}

/** A choice tile; a locked one is dimmed and does not react. */
@Composable
fun SelectBox(title: String, subtitle: String, selected: Boolean, locked: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // enabled = !locked turns off taps for a locked tile. A locked tile can still be drawn as
    // selected, because selection comes only from the caller.
    Surface(
        modifier.clickable(enabled = !locked, onClick = onClick), shape = RoundedCornerShape(12.dp),
        color = if (selected) G82Mint.copy(alpha = .14f) else G82Panel2,
        border = BorderStroke(1.dp, if (selected) G82Mint else G82Line),
    ) {
        Column(Modifier.padding(10.dp)) {
            // A locked title gets a padlock suffix. It is muted only when locked and not selected,
            // so a locked but selected tile keeps full text colour.
            Text(title + if (locked) " 🔒" else "", color = if (locked && !selected) G82Muted else G82Text, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = G82Muted, fontSize = 8.sp, lineHeight = 11.sp)
        }
    }
}

/**
 * An outlined action button with mint text and a half-transparent mint border. Its width comes
 * from the caller's modifier.
 */
@Composable
fun SmallControl(text: String, modifier: Modifier, onClick: () -> Unit) {
    Surface(modifier.clickable(onClick = onClick), shape = RoundedCornerShape(10.dp), color = G82Panel2, border = BorderStroke(1.dp, G82Mint.copy(alpha = .55f))) {
        Text(text, Modifier.padding(vertical = 9.dp), color = G82Mint, fontSize = 10.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center)
    }
}

/**
 * RiskBox and AuditMetric are identical delegates to MetricBox and differ only by name at the call
 * site.
 */
@Composable
fun RiskBox(label: String, value: String, modifier: Modifier) = MetricBox(label, value, modifier)

@Composable
fun AuditMetric(label: String, value: String, modifier: Modifier) = MetricBox(label, value, modifier)

@Composable
private fun MetricBox(label: String, value: String, modifier: Modifier) {
    Surface(modifier, shape = RoundedCornerShape(10.dp), color = G82Panel2) {
        Column(Modifier.padding(horizontal = 8.dp, vertical = 7.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The value is shown above the label and kept to one line, so a value too long for the
            // box is cut off instead of wrapping.
            Text(value, color = G82Mint, fontSize = 13.sp, fontWeight = FontWeight.Black, maxLines = 1)
            Text(label, color = G82Muted, fontSize = 7.sp)
        }
    }
}

/**
 * An information tile with a bold title over muted body text. When no modifier is passed, it takes
 * only the size of its content.
 */
@Composable
fun AboutBox(title: String, body: String, modifier: Modifier = Modifier) {
    Surface(modifier, shape = RoundedCornerShape(12.dp), color = G82Panel2, border = BorderStroke(1.dp, G82Line)) {
        Column(Modifier.padding(10.dp)) {
            Text(title, color = G82Text, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Text(body, color = G82Muted, fontSize = 8.sp, lineHeight = 11.sp)
        }
    }
}
