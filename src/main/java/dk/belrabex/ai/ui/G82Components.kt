/*
 * Shared Jetpack Compose building blocks for a dark, mint-accented screen style. The color
 * constants at the top feed most of the composables below, so changing one restyles them together.
 * G82TopBar reuses G82Brand in its compact size. G82Card and G82Pill wrap their content in
 * bordered Surfaces. G82BottomBar keeps no selection of its own: it reports taps through onSelect,
 * and the caller must pass the chosen tab back as current. actionText and actionTint turn a
 * SignalAction into a Danish label and a matching palette color.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.TrendingUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.belrabex.ai.data.SignalAction

/**
 * The FF alpha byte makes each palette color fully opaque. The near-black greens serve as
 * backgrounds and panels, and G82Mint is the main accent.
 */
val G82Bg = Color(0xFF030B08)
val G82Panel = Color(0xFF071713)
val G82Panel2 = Color(0xFF0A201A)
val G82Line = Color(0xFF12382F)
val G82Mint = Color(0xFF18F5B1)
val G82Mint2 = Color(0xFF08D7A0)
val G82Blue = Color(0xFF47A8FF)
val G82Purple = Color(0xFF9A58FF)
val G82Amber = Color(0xFFFFB33D)
val G82Red = Color(0xFFFF4960)
val G82Text = Color(0xFFF5F8F7)
val G82Muted = Color(0xFF95A8A2)

/**
 * The compact flag shrinks the whole mark: the box goes from 46 to 38 dp, the drawing from 34 to
 * 28 dp, and the wordmark from 29 to 24 sp.
 */
@Composable
fun G82Brand(compact: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(if (compact) 38.dp else 46.dp)
                .background(Color(0xFF05211A), RoundedCornerShape(12.dp))
                .border(1.dp, G82Mint.copy(alpha = .8f), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center
        ) {
            // Every coordinate below is a fraction of the canvas size, so the logo scales with the
            // compact setting without other changes.
            Canvas(Modifier.size(if (compact) 28.dp else 34.dp)) {
                val c = G82Mint
                // The arc starts at 42 degrees and sweeps 275 degrees, which leaves an 85-degree
                // gap. Its bounding box covers 10% to 80% of each axis.
                drawArc(c, 42f, 275f, false, topLeft = Offset(size.width * .10f, size.height * .10f), size = Size(size.width * .7f, size.height * .7f), style = Stroke(3.4.dp.toPx()))
                // The first run of segments zigzags upward to the point (0.82, 0.30). The second
                // moveTo starts a separate subpath that draws the arrowhead's two arms meeting at
                // that same point.
                val p = Path().apply {
                    moveTo(size.width * .28f, size.height * .68f)
                    lineTo(size.width * .43f, size.height * .54f)
                    lineTo(size.width * .55f, size.height * .63f)
                    lineTo(size.width * .82f, size.height * .30f)
                    moveTo(size.width * .69f, size.height * .30f)
                    lineTo(size.width * .82f, size.height * .30f)
                    lineTo(size.width * .81f, size.height * .44f)
                }
                drawPath(p, c, style = Stroke(2.6.dp.toPx()))
                // The three bars share a bottom at 82% of the height, and their tops rise from
                // left to right.
                drawLine(c.copy(alpha = .8f), Offset(size.width * .34f, size.height * .72f), Offset(size.width * .34f, size.height * .82f), 3.dp.toPx())
                drawLine(c.copy(alpha = .8f), Offset(size.width * .47f, size.height * .66f), Offset(size.width * .47f, size.height * .82f), 3.dp.toPx())
                drawLine(c.copy(alpha = .8f), Offset(size.width * .60f, size.height * .58f), Offset(size.width * .60f, size.height * .82f), 3.dp.toPx())
            }
        }
        Spacer(Modifier.width(9.dp))
        // A negative letter spacing pulls the wordmark's glyphs closer together.
        Text("G82", color = G82Text, fontSize = if (compact) 24.sp else 29.sp, fontWeight = FontWeight.Black, letterSpacing = (-1).sp)
    }
}

@Composable
fun G82TopBar(status: String = "Live", showBell: Boolean = true) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        G82Brand(compact = true)
        // The weighted spacer takes all free width, which pushes the status pill and the bell to
        // the end of the row.
        Spacer(Modifier.weight(1f))
        Surface(shape = RoundedCornerShape(18.dp), color = G82Mint.copy(alpha = .08f), border = BorderStroke(1.dp, G82Mint.copy(alpha = .65f))) {
            Row(Modifier.padding(horizontal = 12.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(7.dp).background(G82Mint, CircleShape))
                Spacer(Modifier.width(7.dp))
                Text(status, color = G82Mint, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        if (showBell) {
            Spacer(Modifier.width(8.dp))
            Icon(Icons.Outlined.Notifications, null, tint = G82Text, modifier = Modifier.size(25.dp))
        }
    }
}

/**
 * Children go into a ColumnScope, so they stack vertically inside the padding, which defaults to
 * 14 dp on every side. A zero tonalElevation keeps the fill at exactly G82Panel.
 */
@Composable
fun G82Card(modifier: Modifier = Modifier, padding: PaddingValues = PaddingValues(14.dp), content: @Composable ColumnScope.() -> Unit) {
    Surface(modifier = modifier, shape = RoundedCornerShape(18.dp), color = G82Panel, border = BorderStroke(1.dp, G82Mint.copy(alpha = .24f)), tonalElevation = 0.dp) {
        Column(Modifier.padding(padding), content = content)
    }
}

/**
 * The action link is drawn only when action is non-null, and onAction defaults to a no-op. Because
 * padding comes after clickable, the 4 dp padding is part of the touch area.
 */
@Composable
fun G82SectionTitle(title: String, action: String? = null, onAction: () -> Unit = {}) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = G82Text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.weight(1f))
        if (action != null) Text(action, color = G82Muted, fontSize = 10.sp, modifier = Modifier.clickable(onClick = onAction).padding(4.dp))
    }
}

/**
 * A filled pill gets an 18% tint of color, and an outlined pill stays transparent. The border is
 * drawn at 75% alpha in both cases.
 */
@Composable
fun G82Pill(text: String, color: Color, filled: Boolean = false) {
    Surface(shape = RoundedCornerShape(12.dp), color = if (filled) color.copy(alpha = .18f) else Color.Transparent, border = BorderStroke(1.dp, color.copy(alpha = .75f))) {
        Text(text, color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 11.dp, vertical = 6.dp))
    }
}

/**
 * The line uses a fixed list of twelve fractions, not market data, so only the direction changes.
 * The y value grows downward, so the falling fractions of the positive list draw a line that rises
 * to the right.
 */
@Composable
fun SolidSparkline(positive: Boolean, modifier: Modifier = Modifier, accent: Color? = null) {
    val values = if (positive) listOf(.82f, .72f, .75f, .61f, .65f, .48f, .54f, .38f, .41f, .26f, .29f, .13f) else listOf(.22f, .3f, .25f, .39f, .35f, .48f, .44f, .62f, .58f, .73f, .69f, .86f)
    Canvas(modifier = modifier) {
        // This skips drawing when the canvas has no width.
        if (size.width <= 0f) return@Canvas
        val p = Path()
        values.forEachIndexed { i, v ->
            val x = i * size.width / (values.size - 1)
            val y = size.height * v
            if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
        }
        // A non-null accent overrides the default of mint for positive and red for negative.
        val lineColor = accent ?: if (positive) G82Mint else G82Red
        drawPath(p, lineColor, style = Stroke(2.dp.toPx()))
    }
}

@Composable
fun AssetCircle(symbol: String, size: Int = 36) {
    // The branches are checked in order, so the first match wins. For example, "XAUUSD" gets "Au",
    // and "EURUSD" gets "€". An unmatched symbol shows its first character, or nothing if the
    // symbol is empty.
    val (txt, c) = when {
        symbol.startsWith("BTC") -> "₿" to Color(0xFFFF9B18)
        symbol.startsWith("ETH") -> "◆" to Color(0xFF708BFF)
        symbol.contains("XAU") || symbol.contains("GOLD") -> "Au" to Color(0xFFD59C1A)
        symbol.contains("OIL") -> "●" to Color(0xFF59635F)
        symbol.startsWith("EUR") -> "€" to Color(0xFF2469D8)
        symbol == "AAPL" -> "A" to Color(0xFF7A8581)
        symbol == "NVDA" -> "N" to Color(0xFF4BB52C)
        symbol == "TSLA" -> "T" to Color(0xFFE53443)
        else -> symbol.take(1) to Color(0xFF1D7560)
    }
    Box(Modifier.size(size.dp).background(c.copy(alpha = .22f), CircleShape).border(1.dp, c.copy(alpha = .5f), CircleShape), contentAlignment = Alignment.Center) {
        // The glyph scales with the circle. The default size of 36 gives 36 × 0.38 = 13.68 sp.
        Text(txt, color = c, fontSize = (size * .38).sp, fontWeight = FontWeight.Black)
    }
}

/**
 * The items are laid out with SpaceAround at 68 dp each, so five items need 340 dp of width.
 */
@Composable
fun G82BottomBar(current: G82Tab, onSelect: (G82Tab) -> Unit) {
    val items = listOf(Triple(G82Tab.Home, "Hjem", Icons.Outlined.Home), Triple(G82Tab.Markets, "Markeder", Icons.Outlined.BarChart), Triple(G82Tab.Trade, "Trade", Icons.Outlined.TrendingUp), Triple(G82Tab.Chat, "AI Chat", Icons.Outlined.ChatBubbleOutline), Triple(G82Tab.More, "Mere", Icons.Outlined.MoreHoriz))
    Surface(color = Color(0xFF020806), border = BorderStroke(1.dp, G82Line.copy(alpha = .5f))) {
        Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 3.dp, vertical = 7.dp), horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.Top) {
            items.forEach { (tab, label, icon) ->
                val active = current == tab || (current == G82Tab.Opportunities && tab == G82Tab.Trade)
                Column(Modifier.width(68.dp).clickable { onSelect(tab) }.padding(vertical = 3.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(icon, null, tint = if (active) G82Mint else G82Muted, modifier = Modifier.size(22.dp))
                    Spacer(Modifier.height(3.dp))
                    Text(label, color = if (active) G82Mint else G82Muted, fontSize = 9.sp)
                    Spacer(Modifier.height(3.dp))
                    // An inactive indicator is still laid out, only transparent, so all items keep
                    // the same height whether or not they are selected.
                    Box(Modifier.width(22.dp).height(2.dp).background(if (active) G82Mint else Color.Transparent, RoundedCornerShape(2.dp)))
                }
            }
        }
    }
}

/**
 * The when covers all three SignalAction values, so it is exhaustive and needs no else branch.
 */
fun actionText(action: SignalAction) = when (action) { SignalAction.BUY -> "KØB"; SignalAction.SELL -> "SÆLG"; SignalAction.HOLD -> "AFVENT" }
/**
 * The tints match the labels from actionText: mint for buy, red for sell, and amber for hold.
 */
fun actionTint(action: SignalAction) = when (action) { SignalAction.BUY -> G82Mint; SignalAction.SELL -> G82Red; SignalAction.HOLD -> G82Amber }
