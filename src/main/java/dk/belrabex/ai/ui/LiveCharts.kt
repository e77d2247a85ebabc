/*
 * Draws a candlestick chart on a Compose Canvas from candles with finite values, a positive low
 * and a high no lower than the low, keeping at most the last 36. An optional live price is merged
 * into an open last bar, and prices are mapped linearly onto a padded vertical range. Layers are
 * drawn in this order, so later ones paint over earlier ones: grid and price labels, candles, a
 * volume strip, a dashed current-price line with a badge, high/low markers and time labels.
 * axisPrice and candleTime format the price axis text and the time labels.
 */
package dk.belrabex.ai.ui

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import dk.belrabex.ai.data.Candle
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Overload that forwards with no live price and an empty symbol.
 */
@Composable
fun LiveCandleChart(candles: List<Candle>, modifier: Modifier) {
    LiveCandleChart(candles = candles, livePrice = null, symbol = "", modifier = modifier)
}

@Composable
fun LiveCandleChart(
    candles: List<Candle>,
    livePrice: Double? = null,
    symbol: String = "",
    modifier: Modifier = Modifier,
) {
    // Drops any candle with a non-finite price, a low of zero or less, or a high below its low;
    // takeLast(36) caps how many slots share the width.
    val rawData = candles.filter { it.open.isFinite() && it.high.isFinite() && it.low.isFinite() && it.close.isFinite() && it.low > 0 && it.high >= it.low }.takeLast(36)
    // Fold the live price into the still-open last candle.
    val data = if (rawData.lastOrNull()?.isOpen == true && livePrice != null && livePrice.isFinite() && livePrice > 0.0) {
        val last = rawData.last()
        // Example: last bar low 10, high 12, live price 12.5 gives high 12.5, close 12.5 and low
        // 10.
        rawData.dropLast(1) + last.copy(low = min(last.low, livePrice), high = max(last.high, livePrice), close = livePrice, isOpen = true)
    } else rawData
    Canvas(modifier.background(bgDeep, RoundedCornerShape(14.dp))) {
        // With fewer than two bars nothing is drawn; this also keeps the data[lastIndex - 1]
        // lookup for bar spacing in bounds.
        if (data.size < 2) return@Canvas
        val validLivePrice = livePrice?.takeIf { it.isFinite() && it > 0.0 }
        val leftAxis = 78.dp.toPx()
        val rightPad = 22.dp.toPx()
        val topPad = 8.dp.toPx()
        val timeHeight = 25.dp.toPx()
        val volumeHeight = 34.dp.toPx()
        val volumeGap = 5.dp.toPx()
        // The price pane ends above the time row, the volume strip and the gap between them; the
        // coerceAtLeast(1f) calls keep widths and heights positive on tiny canvases.
        val priceBottom = size.height - timeHeight - volumeHeight - volumeGap
        val chartLeft = leftAxis
        val chartRight = size.width - rightPad
        val chartWidth = (chartRight - chartLeft).coerceAtLeast(1f)
        val priceHeight = (priceBottom - topPad).coerceAtLeast(1f)

        // When the last bar is closed, the live price is not merged into data, but it still widens
        // the range here.
        val rawMin = minOf(data.minOf { it.low }, validLivePrice ?: data.minOf { it.low })
        val rawMax = maxOf(data.maxOf { it.high }, validLivePrice ?: data.maxOf { it.high })
        // The floor stops a division by zero when every price is equal: for a flat 2.0, the range
        // becomes 0.0002, then 7% padding is added on each side.
        val rawRange = (rawMax - rawMin).coerceAtLeast(max(rawMax * 0.0001, 0.000001))
        val padding = rawRange * 0.07
        val low = rawMin - padding
        val high = rawMax + padding
        val range = high - low

        // Maps high to topPad and low to priceBottom, so a value midway between them lands at
        // topPad + priceHeight / 2.
        fun y(value: Double) = (topPad + ((high - value) / range * priceHeight)).toFloat()
        val axisPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.rgb(168, 184, 177); textSize = 10.dp.toPx() }
        val timePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.rgb(128, 146, 139); textSize = 9.dp.toPx(); textAlign = Paint.Align.CENTER }
        val badgeTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.rgb(0, 20, 14); textSize = 9.dp.toPx(); textAlign = Paint.Align.LEFT; isFakeBoldText = true }
        val gridColor = g82Line.copy(alpha = .52f)
        // Seven lines at sixths of the pane, labelled from high down to low.
        for (line in 0..6) {
            val ratio = line / 6f
            val yy = topPad + ratio * priceHeight
            drawLine(gridColor, Offset(chartLeft, yy), Offset(chartRight, yy), strokeWidth = 1f)
            drawContext.canvas.nativeCanvas.drawText(
                axisPrice(symbol, high - ratio * range),
                4.dp.toPx(),
                yy + 3.dp.toPx(),
                axisPaint,
            )
        }
        // Five vertical lines run from the top of the price pane down into the volume strip.
        for (line in 0..4) {
            val xx = chartLeft + line * chartWidth / 4f
            drawLine(gridColor.copy(alpha = .35f), Offset(xx, topPad), Offset(xx, priceBottom + volumeHeight), strokeWidth = 1f)
        }

        // Every bar gets an equal slot, and its body is 72% of the slot clamped to 2.2–10 dp. For
        // example, 36 bars across 288 px gives 8 px slots and a 5.76 px body before the clamp.
        val slotWidth = chartWidth / data.size
        val bodyWidth = (slotWidth * .72f).coerceIn(2.2f.dp.toPx(), 10.dp.toPx())
        data.forEachIndexed { i, candle ->
            val cx = chartLeft + i * slotWidth + slotWidth / 2f
            // A close equal to the open counts as up.
            val color = if (candle.close >= candle.open) g82Mint else g82Red
            drawLine(color.copy(alpha = .92f), Offset(cx, y(candle.high)), Offset(cx, y(candle.low)), strokeWidth = 1.25f.dp.toPx())
            val openY = y(candle.open)
            val closeY = y(candle.close)
            val top = minOf(openY, closeY)
            // A minimum body height keeps bars where open equals close visible.
            val height = max(abs(closeY - openY), 1.6f.dp.toPx())
            drawRect(color, Offset(cx - bodyWidth / 2f, top), Size(bodyWidth, height))
        }

        // Flooring the maximum at 1 avoids dividing by zero when all tick volumes are zero.
        val maxTickVolume = data.maxOf { it.tickVolume }.coerceAtLeast(1.0)
        val volumeTop = priceBottom + volumeGap
        data.forEachIndexed { i, candle ->
            val cx = chartLeft + i * slotWidth + slotWidth / 2f
            val h = (candle.tickVolume / maxTickVolume * volumeHeight).toFloat().coerceAtLeast(1f)
            val color = if (candle.close >= candle.open) g82Mint else g82Red
            drawRect(color.copy(alpha = .43f), Offset(cx - bodyWidth / 2f, volumeTop + volumeHeight - h), Size(bodyWidth, h))
        }

        // Falls back to the last close; the line is clamped inside the price pane.
        val current = validLivePrice ?: data.last().close
        val currentY = y(current).coerceIn(topPad, priceBottom)
        drawLine(g82Mint.copy(alpha = .9f), Offset(chartLeft, currentY), Offset(chartRight, currentY), strokeWidth = 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(7f, 6f)))
        val badgeWidth = 74.dp.toPx()
        val badgeHeight = 20.dp.toPx()
        val badgeLeft = 2.dp.toPx()
        // The badge is kept on screen even when the price line is clamped to an edge of the pane.
        val badgeTop = (currentY - badgeHeight / 2f).coerceIn(1.dp.toPx(), priceBottom - badgeHeight)
        drawRoundRect(g82Mint, Offset(badgeLeft, badgeTop), Size(badgeWidth, badgeHeight), CornerRadius(5.dp.toPx()))
        // Prices of 100 and up get grouping and 2 decimals, prices from 1 get 5 decimals, and
        // smaller ones get 6.
        drawContext.canvas.nativeCanvas.drawText(
            String.format(java.util.Locale.forLanguageTag("da-DK"), if (current >= 100) "%,.2f" else if (current >= 1) "%.5f" else "%.6f", current),
            badgeLeft + 5.dp.toPx(),
            badgeTop + 14.dp.toPx(),
            badgeTextPaint,
        )

        listOf("High" to data.maxOf { it.high }, "Low" to data.minOf { it.low }).forEach { (label, price) ->
            val yy = y(price)
            drawLine(g82Muted.copy(alpha = .40f), Offset(chartLeft, yy), Offset(chartRight, yy), strokeWidth = 1f)
            // Switched to right alignment for these edge labels and then restored, because the
            // time labels reuse timePaint centred.
            timePaint.textAlign = Paint.Align.RIGHT
            // Y is held at least 12 dp from the top so the High label is not clipped.
            drawContext.canvas.nativeCanvas.drawText("$label ${axisPrice(symbol, price)}", chartRight - 3.dp.toPx(), (yy - 4.dp.toPx()).coerceAtLeast(12.dp.toPx()), timePaint)
            timePaint.textAlign = Paint.Align.CENTER
        }

        // Bar spacing comes from the last two open times; a parse failure yields 0, so the visible
        // span decides the pattern.
        val barSeconds = runCatching { Duration.between(Instant.parse(data[data.lastIndex - 1].openTime), Instant.parse(data.last().openTime)).seconds }.getOrDefault(0L)
        val visibleSeconds = runCatching { Duration.between(Instant.parse(data.first().openTime), Instant.parse(data.last().openTime)).seconds }.getOrDefault(0L)
        // Example: 36 one-hour bars span 35 h, giving "dd/MM HH:mm"; 36 fifteen-minute bars span
        // 8.75 h, giving "HH:mm".
        val timePattern = when {
            barSeconds >= 28L * 24L * 60L * 60L -> "MM/yy"
            barSeconds >= 24L * 60L * 60L -> "dd/MM"
            visibleSeconds >= 24L * 60L * 60L -> "dd/MM HH:mm"
            else -> "HH:mm"
        }
        if (timePattern == "dd/MM HH:mm") timePaint.textSize = 8.dp.toPx()
        // Labels go at the first bar, the thirds and the last bar; distinct removes repeats, so 2
        // bars give indices 0 and 1.
        listOf(0, data.lastIndex / 3, data.lastIndex * 2 / 3, data.lastIndex).distinct().forEach { idx ->
            val cx = chartLeft + idx * slotWidth + slotWidth / 2f
            drawContext.canvas.nativeCanvas.drawText(candleTime(data[idx].openTime, timePattern), cx, size.height - 5.dp.toPx(), timePaint)
        }
    }
}

/**
 * Values of 100 and up use Danish grouping and decimal marks; smaller values use the default
 * locale.
 */
private fun axisPrice(symbol: String, value: Double): String = when {
    value >= 1000 -> String.format(Locale.forLanguageTag("da-DK"), "%,.0f", value)
    value >= 100 -> String.format(Locale.forLanguageTag("da-DK"), "%,.1f", value)
    value >= 1 -> String.format("%.2f", value)
    value >= 0.01 -> String.format("%.4f", value)
    else -> String.format("%.6f", value)
}

/**
 * Formats in the device's time zone; if parsing fails, shows the five characters after 'T', or a
 * dash when that is blank.
 */
private fun candleTime(value: String, pattern: String): String =
    runCatching { DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault()).format(Instant.parse(value)) }
        .getOrElse { value.substringAfter('T').take(5).ifBlank { "—" } }
