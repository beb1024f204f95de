package app.garnotec.android.ui.reports

import app.garnotec.core.ChartAxis
import app.garnotec.core.SeriesMonth
import java.time.LocalDate

/** How a category value's trailing text reads: a percent share, a word for a positive amount under a
 *  whole percent, or a taken-back mark for a negative amount. */
fun categoryShareText(amountMinor: Long, sharePercent: Int): CategoryShareText = when {
    // Checked first, so a negative amount reads as taken back whatever its share.
    amountMinor < 0 -> CategoryShareText.TAKEN_BACK
    // A positive amount whose share comes out as 0 would otherwise read as 0%; a zero amount still
    // reads as a percent.
    amountMinor > 0 && sharePercent == 0 -> CategoryShareText.TINY
    else -> CategoryShareText.PERCENT
}

/** The six slots the strip shows from a chosen end month. */
const val WINDOW_SLOTS = 6

/**
 * The six-month window's end month. A pick that stays inside the default window (the current month
 * back through the five before it) keeps the current month as the end; an older pick becomes the end
 * itself.
 */
fun windowEndMonth(chosenMonth: String, currentMonth: String): String {
    // Five months back from the current month, as yyyy-MM: a current March gives the October
    // before.
    val defaultStart = LocalDate.parse("$currentMonth-01").minusMonths((WINDOW_SLOTS - 1).toLong()).toString().take(7)
    // Zero-padded yyyy-MM strings sort in month order; any pick at or after the default start,
    // later months included, keeps the current month.
    return if (chosenMonth < defaultStart) chosenMonth else currentMonth
}

/**
 * The neighbouring month `step` away from [month], or null when it falls outside [first]..[last].
 */
fun neighbourMonth(month: String, step: Int, first: String, last: String): String? {
    // plusMonths carries across years; take(7) trims back to yyyy-MM, the form the bounds are
    // compared in.
    val next = LocalDate.parse("$month-01").plusMonths(step.toLong()).toString().take(7)
    return if (next < first || next > last) null else next
}

/** One chart slot per series month; a month without figures gives null figures and no conversions. */
fun chartSlots(series: List<SeriesMonth>): List<ChartSlot> = series.map { month ->
    val figures = month.figures
    // Arguments are positional; the kept amount comes from the month, so it survives missing
    // figures.
    ChartSlot(
        month.month,
        figures?.inMinor,
        figures?.outMinor,
        figures?.profitMinor,
        month.keptMinor,
        figures?.inConverted ?: false,
        figures?.outConverted ?: false,
        figures?.profitConverted ?: false,
    )
}

/** The axis range from its base to its top. */
val ChartAxis.span: Long get() = topMinor - bottomMinor

/** The shortest a non-zero column draws, in pixels. */
private const val MIN_VISIBLE_PX = 2f

/**
 * A column's pixel height above the axis base: the magnitude's proportion of the axis span times the
 * plot height, floored to [MIN_VISIBLE_PX] so a non-zero month never draws as nothing; a zero value
 * (and a degenerate axis) draws no column.
 */
fun columnHeightPx(valueMinor: Long, axis: ChartAxis, plotHeightPx: Float): Float =
    if (valueMinor == 0L || axis.span == 0L) 0f
    else maxOf(kotlin.math.abs(valueMinor).toFloat() / axis.span * plotHeightPx, MIN_VISIBLE_PX)

/** The slots that carry a printed value: every slot when the window fits, otherwise every other slot
 *  counting back from the newest, which always carries one. */
fun labelledSlots(count: Int, allFit: Boolean): Set<Int> =
    if (allFit) (0 until count).toSet()
    else (0 until count).filter { (count - 1 - it) % 2 == 0 }.toSet()

/**
 * Whether [index]'s slot carries its own year in the strip: only when the window spans two years,
 * and then on the first slot and on each January.
 */
fun slotShowsYear(months: List<String>, index: Int): Boolean =
    months.first().take(4) != months.last().take(4) &&
        (index == 0 || months[index].endsWith("-01"))

/**
 * A category line's bar width as a fraction of the largest category bar, so the bars share one scale.
 * 0f when the amount is not positive or the largest is not positive.
 */
fun barFraction(amountMinor: Long, largest: Long): Float =
    if (largest > 0 && amountMinor > 0) amountMinor.toFloat() / largest else 0f
