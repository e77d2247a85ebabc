/*
 * Reusable Compose pieces for a dark, trading-style screen set: a brand mark, a header, cards,
 * pills, list rows, steppers, a five-tab bottom bar and several Canvas charts. The charts draw
 * fixed, built-in sample series, not caller data. All pieces share palette values such as green,
 * red, surface, divider and textPrimary. Larger pieces are built from smaller ones: HeaderBlock
 * shows PulseBrand, TradeBadge wraps StatusPill, and SignalRow uses both. Every chart maps values
 * to canvas pixels where y grows downward, so a smaller fraction or a higher price is drawn nearer
 * the top.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.TrendingUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import kotlin.math.max
import kotlin.math.min

@Composable
fun PulseBrand(compact: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Only the width changes with compact. The height stays 24dp, so the compact pulse trace
        // is squeezed sideways but not vertically.
        Canvas(Modifier.size(width = if (compact) 28.dp else 34.dp, height = 24.dp)) {
            // Points are fractions of the canvas size, so the trace scales with it. Y fractions
            // count from the top, so 0.18 is the tallest peak and 0.82 the deepest dip.
            val p = Path().apply {
                moveTo(0f, size.height * 0.58f)
                lineTo(size.width * 0.16f, size.height * 0.58f)
                lineTo(size.width * 0.29f, size.height * 0.28f)
                lineTo(size.width * 0.43f, size.height * 0.82f)
                lineTo(size.width * 0.58f, size.height * 0.18f)
                lineTo(size.width * 0.72f, size.height * 0.60f)
                lineTo(size.width, size.height * 0.60f)
            }
            // The path is open and drawn with a Stroke, so it shows as a line rather than a filled
            // shape.
            drawPath(p, green, style = Stroke(width = 3.5.dp.toPx()))
        }
        Spacer(Modifier.width(7.dp))
        // The name and the " AI" suffix are two Text calls placed side by side in the Row, so each
        // can have its own colour at the same size.
        Text("BelraBex", color = textPrimary, fontSize = if (compact) 16.sp else 18.sp, fontWeight = FontWeight.Bold)
        Text(" AI", color = green, fontSize = if (compact) 16.sp else 18.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun HeaderBlock(title: String, subtitle: String, trailing: (@Composable () -> Unit)? = null) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            PulseBrand(true)
            // The weighted spacer takes all free width, which pushes trailing to the right edge.
            // When trailing is null, the row holds only the brand.
            Spacer(Modifier.weight(1f))
            trailing?.invoke()
        }
        Spacer(Modifier.height(18.dp))
        Text(title, color = textPrimary, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(4.dp))
        Text(subtitle, color = textSecondary, fontSize = 13.sp)
    }
}

@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(14.dp),
    content: @Composable ColumnScope.() -> Unit
) {
    // With tonalElevation at 0, the card keeps the exact surface colour. The 1dp border uses
    // divider at 85% alpha.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        color = surface,
        tonalElevation = 0.dp,
        border = BorderStroke(1.dp, divider.copy(alpha = .85f))
    ) {
        // Content runs in a ColumnScope, so callers' children stack vertically inside
        // contentPadding, which is 14dp by default.
        Column(Modifier.padding(contentPadding), content = content)
    }
}

@Composable
fun StatusPill(text: String, color: Color = green, selected: Boolean = true) {
    Box(
        Modifier
            .background(if (selected) color.copy(alpha = .16f) else surface3, RoundedCornerShape(8.dp))
            .border(1.dp, if (selected) color.copy(alpha = .45f) else divider, RoundedCornerShape(8.dp))
            .padding(horizontal = 9.dp, vertical = 5.dp)
    ) {
        Text(text, color = if (selected) color else textSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun TradeBadge(text: String, positive: Boolean) {
    // selected is always true, so the green or red tint always shows.
    StatusPill(text = text, color = if (positive) green else red, selected = true)
}

@Composable
fun MiniLineChart(positive: Boolean, modifier: Modifier = Modifier) {
    // The fractions count from the top of the canvas. The positive series falls from 0.78 to 0.22
    // and so draws a rising line. The negative series climbs and so draws a falling one.
    val values = if (positive) listOf(0.78f, 0.70f, 0.72f, 0.60f, 0.64f, 0.50f, 0.52f, 0.36f, 0.30f, 0.22f)
    else listOf(0.28f, 0.36f, 0.31f, 0.46f, 0.42f, 0.55f, 0.60f, 0.72f, 0.69f, 0.82f)
    Canvas(modifier) {
        val path = Path()
        values.forEachIndexed { i, v ->
            val x = i * (size.width / (values.size - 1))
            val y = size.height * v
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, if (positive) green else red, style = Stroke(width = 2.dp.toPx()))
    }
}

@Composable
fun SignalRow(symbol: String, description: String, score: Int, isLong: Boolean, timeframe: String, iconColor: Color, onClick: () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(34.dp).background(iconColor.copy(alpha = .18f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // take(1) yields the first character. An empty symbol gives an empty avatar instead of
            // throwing.
            Text(symbol.take(1), color = iconColor, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(symbol, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(7.dp))
                TradeBadge(if (isLong) "LONG" else "SHORT", isLong)
            }
            Spacer(Modifier.height(3.dp))
            Text(description, color = textSecondary, fontSize = 11.sp)
            Spacer(Modifier.height(4.dp))
            // The timeframe pill is passed selected = false, so it always renders in neutral grey
            // whatever colour it would default to.
            StatusPill(timeframe, selected = false)
        }
        Column(horizontalAlignment = Alignment.End) {
            // The threshold includes 85: a score of 85 shows green, while 84 shows textPrimary.
            Text(score.toString(), color = if (score >= 85) green else textPrimary, fontSize = 23.sp, fontWeight = FontWeight.Bold)
            Text("Signal Score", color = textSecondary, fontSize = 9.sp)
        }
    }
}

@Composable
fun MetricCell(label: String, value: String, accent: Color = green, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(label, color = textSecondary, fontSize = 10.sp)
        Text(value, color = accent, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun CandleChart(modifier: Modifier = Modifier) {
    val candles = listOf(
        58f to 61f, 60f to 63f, 62f to 60f, 60f to 64f, 63f to 65f,
        65f to 63f, 63f to 64f, 64f to 62f, 62f to 66f, 66f to 68f,
        67f to 65f, 65f to 67f, 67f to 69f, 68f to 70f, 69f to 68f,
        68f to 71f, 70f to 72f, 71f to 70f, 70f to 73f, 72f to 74f
    )
    Canvas(modifier.background(bgDeep, RoundedCornerShape(12.dp))) {
        // The fixed scale of 56..76 holds every body and wick. The lowest body value, 58, minus
        // 1.2 gives 56.8, and the highest, 74, plus 1.4 gives 75.4.
        val min = 56f
        val max = 76f
        // Price is inverted into pixels: 56 maps to the bottom, 76 to the top, and 66 to half the
        // height.
        fun y(v: Float) = size.height - ((v - min) / (max - min) * size.height)
        // The four grid lines sit at 1/5 through 4/5 of the height, so none is drawn on the top or
        // bottom edge.
        for (i in 1..4) {
            val gy = size.height * i / 5f
            drawLine(divider.copy(alpha = .5f), Offset(0f, gy), Offset(size.width, gy), strokeWidth = 1f)
        }
        // Each candle gets an equal slot of width w, and its x is the slot's centre. For example,
        // with 20 candles on 400px, w=20 and candle 0 is centred at 10.
        val w = size.width / candles.size
        candles.forEachIndexed { i, (o, c) ->
            val x = i * w + w / 2f
            // The wicks are made up here, not read from data: they reach 1.4 above the body top
            // and 1.2 below the body bottom.
            val h = (max(o, c) + 1.4f)
            val l = (min(o, c) - 1.2f)
            // Because the test is c >= o, a candle whose open equals its close counts as rising
            // and is drawn green.
            drawLine(if (c >= o) green else red, Offset(x, y(h)), Offset(x, y(l)), strokeWidth = 1.5f)
            val top = y(max(o, c))
            val bottom = y(min(o, c))
            // The body runs from the higher price, which has the smaller y, downward. It is 48% of
            // the slot wide and centred on x. Its height is at least 3px, so a candle with equal
            // open and close still shows a visible bar.
            drawRect(
                if (c >= o) green else red,
                topLeft = Offset(x - w * .24f, top),
                size = Size(w * .48f, (bottom - top).coerceAtLeast(3f))
            )
        }
        val ma = Path()
        val ma2 = Path()
        candles.forEachIndexed { i, (o, c) ->
            val x = i * w + w / 2f
            // Both overlay lines follow the candle midpoints, shifted down. For the first candle,
            // (58+61)/2 − 1.5 gives 58, and the second line runs 4 price units lower.
            val a = ((o + c) / 2f) - 1.5f
            val b = a - 4f
            if (i == 0) { ma.moveTo(x, y(a)); ma2.moveTo(x, y(b)) } else { ma.lineTo(x, y(a)); ma2.lineTo(x, y(b)) }
        }
        // The overlays are drawn after the candles, so they sit on top of them.
        drawPath(ma, blue, style = Stroke(width = 2.dp.toPx()))
        drawPath(ma2, purple, style = Stroke(width = 2.dp.toPx()))
    }
}

@Composable
fun PerformanceChart(modifier: Modifier = Modifier) {
    // There are 18 fractions counted from the top. They mostly shrink, so the line mostly climbs
    // from left to right.
    val points = listOf(0.86f, 0.82f, 0.79f, 0.75f, 0.70f, 0.68f, 0.61f, 0.64f, 0.55f, 0.49f, 0.46f, 0.39f, 0.35f, 0.31f, 0.26f, 0.18f, 0.21f, 0.12f)
    Canvas(modifier) {
        // The three grid lines sit at quarter heights, and none is drawn on the edges.
        for (i in 1..3) {
            val y = size.height * i / 4f
            drawLine(divider.copy(alpha = .5f), Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
        }
        val path = Path()
        points.forEachIndexed { i, v ->
            val x = i * size.width / (points.size - 1)
            val y = size.height * v
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, green, style = Stroke(width = 2.4.dp.toPx()))
    }
}

@Composable
fun ModeCard(title: String, subtitle: String, icon: @Composable () -> Unit, selected: Boolean, onClick: () -> Unit) {
    // The modifiers apply in order. clickable comes first, so the whole 103×112dp card takes taps.
    // padding comes last, so the content is inset 10dp inside the border.
    Column(
        Modifier
            .width(103.dp)
            .height(112.dp)
            .clickable(onClick = onClick)
            .background(if (selected) greenSoft.copy(alpha = .75f) else surface2, RoundedCornerShape(14.dp))
            .border(1.dp, if (selected) green else divider, RoundedCornerShape(14.dp))
            .padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) { icon() }
        Text(title, color = if (selected) green else textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = textSecondary, fontSize = 9.sp, lineHeight = 11.sp)
    }
}

@Composable
fun StepperRow(label: String, value: String, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = textPrimary, fontSize = 12.sp)
        Text(value, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(12.dp))
        // The buttons only fire the callbacks. The shown value changes only when the caller passes
        // a new value string.
        IconButton(onClick = onMinus, modifier = Modifier.size(30.dp).background(surface3, RoundedCornerShape(8.dp))) { Text("−", color = textPrimary) }
        Spacer(Modifier.width(6.dp))
        IconButton(onClick = onPlus, modifier = Modifier.size(30.dp).background(surface3, RoundedCornerShape(8.dp))) { Text("+", color = textPrimary) }
    }
}

@Composable
fun PulseBottomBar(current: AppTab, onSelect: (AppTab) -> Unit) {
    // The list order sets the tabs' left-to-right order.
    val items = listOf(
        Triple(AppTab.Home, "Home", Icons.Outlined.Home),
        Triple(AppTab.Markets, "Markets", Icons.Outlined.BarChart),
        Triple(AppTab.Signals, "Signals", Icons.Outlined.NotificationsNone),
        Triple(AppTab.Trade, "Trade", Icons.Outlined.TrendingUp),
        Triple(AppTab.More, "More", Icons.Outlined.MoreHoriz),
    )
    Row(
        Modifier
            .fillMaxWidth()
            .background(bgDeep)
            .navigationBarsPadding()
            .padding(horizontal = 6.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.Top
    ) {
        // Each Triple is split into tab, label and icon. A tap reports the tab to onSelect but
        // does not change current itself.
        items.forEach { (tab, label, icon) ->
            Column(
                Modifier
                    .width(64.dp)
                    .heightIn(min = 52.dp)
                    .clickable { onSelect(tab) }
                    .padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The icon has no content description; the label Text below it names the tab. Only
                // the tab equal to current is tinted green.
                Icon(icon, contentDescription = null, modifier = Modifier.size(21.dp), tint = if (current == tab) green else textSecondary)
                Spacer(Modifier.height(3.dp))
                Text(label, color = if (current == tab) green else textSecondary, fontSize = 10.sp)
            }
        }
    }
}
