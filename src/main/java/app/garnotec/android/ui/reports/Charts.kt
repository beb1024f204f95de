package app.garnotec.android.ui.reports

import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garnotec.android.ui.theme.border
import app.garnotec.android.ui.theme.card
import app.garnotec.android.ui.theme.clay
import app.garnotec.android.ui.theme.green
import app.garnotec.android.ui.theme.hairline
import app.garnotec.android.ui.theme.muted
import app.garnotec.android.ui.theme.savedTint
import app.garnotec.core.ChartAxis
import app.garnotec.core.Currencies
import app.garnotec.core.axisScale

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs

/** The chart colour for Money In and positive Profit. */
internal val ChartGreen = Color(0xFF4A9A70)

/** The chart colour for Money Out and losses. */
internal val ChartClay = clay

private val PLOT_HEIGHT = 160.dp
private val AXIS_LABEL_PADDING = 8.dp
private val MAX_COLUMN = 24.dp
private val PAIR_GAP = 2.dp
private val TOP_RADIUS = 4.dp
private val MARKER_RADIUS = 4.dp
private val MARKER_RING = 2.dp

/**
 * Whether columns need a second, shape-based cue besides colour: true when high-contrast
 * text or colour correction is turned on.
 */
@Composable
internal fun rememberDifferentiateWithoutColour(): Boolean {
    // The settings are read while composing and are not watched, so a later change shows only
    // after the next recomposition. A missing key reads as 0, which means off.
    val resolver = LocalContext.current.contentResolver
    val contrast = Settings.Secure.getInt(
        resolver, "high_text_contrast_enabled", 0,
    ) == 1
    val correction = Settings.Secure.getInt(
        resolver, "accessibility_display_daltonizer_enabled", 0,
    ) == 1
    return contrast || correction
}

/**
 * One plot: the columns or line on the left and the value axis on the right, with a
 * selection band, tappable [Role.Button] slots over each month and the month labels
 * below.
 *
 * A slot with no value in the series shows a quiet "?" instead of a bar at 0.
 */
@Composable
internal fun ChartPlot(
    kind: ChartKind,
    slots: List<ChartSlot>,
    selectedMonth: String,
    currency: String,
    monthLabels: List<String>,
    slotDescriptions: List<String>,
    hatchMoneyOut: Boolean,
    onSelect: (String) -> Unit,
    tag: String,
) {
    // Every value drawn on the axis for this kind of chart.
    val values = when (kind) {
        // Both In and Out count, so the axis reaches the taller of each pair.
        ChartKind.IN_OUT -> slots.flatMap { listOfNotNull(it.inMinor, it.outMinor) }
        ChartKind.PROFIT -> slots.mapNotNull { it.profitMinor }
        ChartKind.KEPT -> slots.mapNotNull { it.keptMinor }
    }
    val scale = axisScale(values, currency)
    val measurer = rememberTextMeasurer()
    val labelStyle = TextStyle(color = muted, fontSize = 12.sp)
    val ticks = axisTicks(scale).map { it to formatAxisValue(it, currency) }
    val density = LocalDensity.current
    // The axis is as wide as its widest label plus padding; the plot gets the rest.
    val axisWidth = with(density) {
        (ticks.maxOf { measurer.measure(it.second, labelStyle).size.width }).toDp()
    } + AXIS_LABEL_PADDING
    // This is −1 when the selected month is not in slots, and then drawPlot draws no band.
    val selectedIndex = slots.indexOfFirst { it.month == selectedMonth }

    BoxWithConstraints(Modifier.fillMaxWidth().testTag(tag)) {
        // monthLabels and slotDescriptions are read by slot index, so both must be exactly as long
        // as slots.
        val slotWidth = (maxWidth - axisWidth) / slots.size
        // Every month when the widest label fits its slot; otherwise only the slots
        // that labelledSlots picks.
        val monthWidth = monthLabels.maxOf {
            measurer.measure(it, labelStyle.copy(fontWeight = FontWeight.SemiBold)).size.width
        }
        // The extra 4 dp keeps neighbouring labels from touching. A 38 dp label in a 40 dp slot
        // does not fit, so labelledSlots thins the labels.
        val labelsFit = with(density) { monthWidth.toDp() } + 4.dp <= slotWidth
        val shownSlots = labelledSlots(slots.size, labelsFit)

        Column {
            Row(Modifier.fillMaxWidth().height(PLOT_HEIGHT)) {
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    Canvas(Modifier.fillMaxSize()) {
                        drawPlot(
                            kind, slots, selectedIndex, scale, hatchMoneyOut,
                            isRtl = layoutDirection == LayoutDirection.Rtl,
                        )
                    }
                    // Row mirrors its children under RTL but the Canvas does not, which is why
                    // drawPlot reverses the slot order itself. Both split the same width into
                    // equal slots, so each tap target stays over its own column.
                    Row(Modifier.fillMaxSize()) {
                        slots.forEachIndexed { index, slot ->
                            val selected = slot.month == selectedMonth
                            Box(
                                Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .testTag("$tag-slot-${slot.month}")
                                    .semantics(mergeDescendants = false) {
                                        contentDescription = slotDescriptions[index]
                                        role = Role.Button
                                        this.selected = selected
                                    }
                                    .clickable { onSelect(slot.month) },
                                contentAlignment = Alignment.BottomCenter,
                            ) {
                                if (isUnknown(kind, slot)) {
                                    Text(
                                        "?",
                                        Modifier.testTag("$tag-unknown-${slot.month}"),
                                        color = muted,
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                            }
                        }
                    }
                }
                Canvas(Modifier.width(axisWidth).fillMaxHeight()) {
                    val rtl = layoutDirection == LayoutDirection.Rtl
                    ticks.forEach { (tick, label) ->
                        val laidOut = measurer.measure(label, labelStyle)
                        drawText(
                            laidOut,
                            topLeft = androidx.compose.ui.geometry.Offset(
                                // Hugged to the plot on the reader's own side.
                                if (rtl) size.width - 4.dp.toPx() - laidOut.size.width
                                else 4.dp.toPx(),
                                (yOf(tick, scale, size.height) - laidOut.size.height / 2f)
                                    .coerceIn(0f, size.height - laidOut.size.height),
                            ),
                        )
                    }
                }
            }

            // Month labels on a second row, below the plot.
            Row(Modifier.fillMaxWidth()) {
                Row(Modifier.weight(1f)) {
                slots.forEachIndexed { index, slot ->
                    val selected = slot.month == selectedMonth
                    Box(
                        Modifier.weight(1f).heightIn(min = 20.dp),
                        contentAlignment = Alignment.TopCenter,
                    ) {
                        if (index in shownSlots) {
                            Text(
                                monthLabels[index],
                                Modifier.wrapContentWidth(unbounded = true),
                                color = muted,
                                fontSize = 12.sp,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                textAlign = TextAlign.Center,
                                lineHeight = 16.sp,
                                softWrap = false,
                                maxLines = 1,
                            )
                        }
                    }
                }
                }
                // This matches the axis width so the month labels sit under their own slots.
                Spacer(Modifier.width(axisWidth))
            }
        }
    }
}

/** Zero, half the top, the top, and the bottom when it lies below zero. */
private fun axisTicks(scale: ChartAxis): List<Long> {
    // topMinor / 2 is integer division, so 1001 gives a middle tick of 500. The bottom is appended
    // last, so the ticks are not sorted.
    val ticks = mutableListOf(0L, scale.topMinor / 2, scale.topMinor)
    if (scale.bottomMinor < 0) ticks.add(scale.bottomMinor)
    return ticks
}

/** The y that a value is drawn at: [ChartAxis.topMinor] at the top edge. */
private fun yOf(valueMinor: Long, scale: ChartAxis, height: Float): Float =
    (scale.topMinor - valueMinor).toFloat() / scale.span * height

/**
 * An axis value without a currency symbol, in the currency's own minor-unit exponent,
 * with a true minus sign for negative values.
 */
internal fun formatAxisValue(minor: Long, currency: String): String {
    // A currency that Currencies does not know falls back to two minor digits.
    val exponent = Currencies.find(currency)?.exponent ?: 2
    // This is 10 to the power of the exponent, so exponent 0 gives a factor of 1.0.
    val factor = (1..exponent).fold(1.0) { acc, _ -> acc * 10.0 }
    val value = abs(minor) / factor
    // Locale.ROOT keeps comma grouping and a dot decimal whatever the device locale. The pattern
    // shows at most two fraction digits and drops trailing zeros. At exponent 2, 123456 becomes
    // "1,234.56" and 150000 becomes "1,500".
    val formatter = DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.ROOT))
    // The sign is added by hand to the absolute value, so the formatter never prints its own
    // hyphen-minus.
    return if (minor < 0) "−${formatter.format(value)}" else formatter.format(value)
}

/**
 * Selection band, gridlines and the columns or line for the chart kind. RTL only mirrors
 * the order of the slots and which side of its slot a value sits on.
 */
private fun DrawScope.drawPlot(
    kind: ChartKind,
    slots: List<ChartSlot>,
    selectedIndex: Int,
    scale: ChartAxis,
    hatchMoneyOut: Boolean,
    isRtl: Boolean,
) {
    val slotWidth = size.width / slots.size
    val zero = yOf(0L, scale, size.height)

    // Behind the grid, so it reads as a background rather than covering a tick.
    if (selectedIndex >= 0) {
        drawRect(
            color = savedTint,
            topLeft = androidx.compose.ui.geometry.Offset(slotLeft(isRtl, slots, slotWidth, selectedIndex), 0f),
            size = Size(slotWidth, size.height),
        )
    }

    axisTicks(scale).forEach { tick ->
        // Clamped at both ends, so a tick on the very edge of the plot still lands inside it.
        val y = yOf(tick, scale, size.height).coerceIn(0.5f, size.height - 0.5f)
        drawLine(
            color = if (tick == 0L) border else hairline,
            start = androidx.compose.ui.geometry.Offset(0f, y),
            end = androidx.compose.ui.geometry.Offset(size.width, y),
            strokeWidth = 1.dp.toPx(),
        )
    }

    when (kind) {
        ChartKind.IN_OUT -> slots.forEachIndexed { index, slot ->
            val gap = PAIR_GAP.toPx()
            // Each column is capped at 24 dp and leaves 8 dp of the slot free. In a 40 dp slot
            // that gives (40 − 2 − 8) / 2 = 15 dp per column, and the 32 dp pair is centred with 4
            // dp on each side.
            val columnWidth = minOf(MAX_COLUMN.toPx(), (slotWidth - gap - 8.dp.toPx()) / 2f)
            val pairWidth = columnWidth * 2 + gap
            val pairLeft = slotLeft(isRtl, slots, slotWidth, index) + (slotWidth - pairWidth) / 2f
            // Under RTL, Money In moves to the right-hand column so it still comes first in
            // reading order.
            val inLeft = if (isRtl) pairLeft + columnWidth + gap else pairLeft
            val outLeft = if (isRtl) pairLeft else pairLeft + columnWidth + gap
            slot.inMinor?.let { drawColumn(inLeft, columnWidth, it, scale, zero, ChartGreen, hatch = false) }
            // Only Money Out gets the stripes.
            slot.outMinor?.let { drawColumn(outLeft, columnWidth, it, scale, zero, ChartClay, hatch = hatchMoneyOut) }
        }

        ChartKind.PROFIT -> slots.forEachIndexed { index, slot ->
            // A hole keeps its place: no column is drawn, so the axis and the
            // selection band around it still say where the month sits.
            val value = slot.profitMinor ?: return@forEachIndexed
            val width = minOf(MAX_COLUMN.toPx(), slotWidth - 8.dp.toPx())
            val left = slotLeft(isRtl, slots, slotWidth, index) + (slotWidth - width) / 2f
            val loss = value < 0
            // Losses are striped whatever hatchMoneyOut says, so red is never the only cue for a
            // loss.
            drawColumn(left, width, value, scale, zero, if (loss) ChartClay else ChartGreen, hatch = loss)
        }

        ChartKind.KEPT -> drawKeptLine(slots, scale, zero, { slotLeft(isRtl, slots, slotWidth, it) }, slotWidth)
    }
}

/** Where a slot's left edge sits; RTL reverses the slot order. */
private fun slotLeft(isRtl: Boolean, slots: List<ChartSlot>, slotWidth: Float, index: Int): Float =
    (if (isRtl) slots.size - 1 - index else index) * slotWidth

/**
 * A bar from the zero line to its value, a negative one hanging below it. A zero-height
 * bar draws nothing at all.
 */
private fun DrawScope.drawColumn(
    left: Float,
    width: Float,
    valueMinor: Long,
    scale: ChartAxis,
    zero: Float,
    baseColour: Color,
    hatch: Boolean,
) {
    val h = columnHeightPx(valueMinor, scale, size.height)
    if (h == 0f) return
    val negative = valueMinor < 0
    val rect = if (negative) {
        Rect(left, zero, left + width, zero + h)
    } else {
        Rect(left, zero - h, left + width, zero)
    }
    // Rounded on the free end and flat where the bar meets the baseline, whichever way up it stands.
    val top = if (negative) CornerRadius.Zero else CornerRadius(TOP_RADIUS.toPx())
    val bottom = if (negative) CornerRadius(TOP_RADIUS.toPx()) else CornerRadius.Zero
    val bar = Path().apply {
        addRoundRect(RoundRect(rect, topLeft = top, topRight = top, bottomLeft = bottom, bottomRight = bottom))
    }
    drawPath(bar, baseColour)

    if (hatch) {
        // Diagonal white stripes, clipped to the bar.
        val canvas = drawContext.canvas
        val clipSize = drawContext.size
        // The clip is undone in finally so it cannot leak into the columns and markers drawn
        // afterwards.
        canvas.save()
        try {
            drawContext.transform.clipPath(bar, ClipOp.Intersect)
            // Stripes run at 45 degrees, rising one bar height over one bar height. Starting at
            // minus the height lets the first stripes still cross the lower-left corner.
            val reach = rect.bottom - rect.top
            val step = 5.dp.toPx()
            var d = -reach
            while (d < rect.right - rect.left) {
                drawLine(
                    color = Color.White,
                    start = androidx.compose.ui.geometry.Offset(rect.left + d, rect.bottom),
                    end = androidx.compose.ui.geometry.Offset(rect.left + d + reach, rect.top),
                    strokeWidth = 1.5.dp.toPx(),
                )
                d += step
            }
        } finally {
            canvas.restore()
            drawContext.size = clipSize
        }
    }
}

/**
 * Kept as a green line over a faint green area down to zero, with a marker on every
 * month that has a figure; months without one are left out of the line rather than
 * drawn at 0.
 */
private fun DrawScope.drawKeptLine(
    slots: List<ChartSlot>,
    scale: ChartAxis,
    zero: Float,
    slotLeft: (Int) -> Float,
    slotWidth: Float,
) {
    // Months without a figure are skipped, so the line joins the nearest months with figures
    // straight across the gap.
    val points = slots.mapIndexedNotNull { index, slot ->
        slot.keptMinor?.let {
            androidx.compose.ui.geometry.Offset(slotLeft(index) + slotWidth / 2f, yOf(it, scale, size.height))
        }
    }
    // A line needs two points. A lone figure still gets its marker below.
    if (points.size >= 2) {
        val line = Path().apply {
            moveTo(points.first().x, points.first().y)
            points.drop(1).forEach { lineTo(it.x, it.y) }
        }
        val area = Path().apply {
            // The area starts and ends on the zero line under the first and last points, so it
            // closes along the baseline.
            moveTo(points.first().x, zero)
            points.forEach { lineTo(it.x, it.y) }
            lineTo(points.last().x, zero)
            close()
        }
        drawPath(area, green.copy(alpha = 0.10f))
        drawPath(
            line, green,
            style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
    points.forEach {
        // The larger card-coloured disc is drawn first so a ring separates the marker from the
        // line and area.
        drawCircle(card, radius = (MARKER_RADIUS + MARKER_RING).toPx(), center = it)
        drawCircle(green, radius = MARKER_RADIUS.toPx(), center = it)
    }
}

/**
 * A plain table: a muted, semi-bold header row, then the body rows, 14 sp, split by
 * hairline dividers.
 */
@Composable
internal fun ChartTable(
    headers: List<String>,
    rows: List<List<String>>,
    tag: String,
) {
    Column(Modifier.fillMaxWidth().testTag(tag), verticalArrangement = Arrangement.spacedBy(0.dp)) {
        TableRow(headers, isHeader = true)
        // The divider comes before each body row, so nothing is drawn under the last row.
        rows.forEach { cells ->
            HorizontalDivider(color = hairline)
            TableRow(cells, isHeader = false)
        }
    }
}

@Composable
private fun TableRow(cells: List<String>, isHeader: Boolean) {
    // The merged semantics let a screen reader read a whole row as one item.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 40.dp).semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // All cells weigh the same, so the header and the body divide the width
        // into the same columns.
        cells.forEach { text ->
            Text(
                text,
                Modifier.weight(1f),
                color = if (isHeader) muted else Color.Unspecified,
                fontSize = 14.sp,
                fontWeight = if (isHeader) FontWeight.SemiBold else FontWeight.Normal,
                lineHeight = 20.sp,
            )
        }
    }
}

private fun isUnknown(kind: ChartKind, slot: ChartSlot): Boolean =
    if (kind == ChartKind.KEPT) slot.keptMinor == null else slot.profitMinor == null
