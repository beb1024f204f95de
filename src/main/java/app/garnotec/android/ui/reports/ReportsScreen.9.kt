package app.garnotec.android.ui.reports

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.garnotec.android.R
import app.garnotec.android.ui.figureText
import app.garnotec.core.SeriesMonth
import kotlin.math.abs

// The in/out, profit and kept chart builders of the reports screen. They turn slots
// into labelled rows and hand them to the shared chart card. Used here, declared in
// other parts of this file:
//   @Composable private fun fullMonthName(month: String): String
//   @Composable private fun fullLabels(slots: List<ChartSlot>): List<String>
//   @Composable private fun UnconvertedNote(series: List<SeriesMonth>, hasSnapshot: Boolean, onConnect: () -> Unit, onSetRate: (String) -> Unit)
//   @Composable private fun keptSentence(base: String, anyConverted: Boolean, slot: ChartSlot): String

/** In and out per month, with a sentence headline for the selected month, a plot and a table. */
@Composable
private fun InOutChart(
    slots: List<ChartSlot>,
    series: List<SeriesMonth>,
    selected: String,
    base: String,
    onSelect: (String) -> Unit,
    hasSnapshot: Boolean,
    onConnect: () -> Unit,
    onSetRate: (String) -> Unit,
) {
    // One sentence per month; the selected month's sentence is the card's headline.
    val sentences = slots.map { slot ->
        val month = fullMonthName(slot.month)
        // A null in or out amount stays null, so the check below can fall back to the "?"
        // sentence.
        val inMoney = slot.inMinor?.let { figureText(it, base, slot.inConverted) }
        val outMoney = slot.outMinor?.let { figureText(it, base, slot.outConverted) }
        when {
            // Both figures are needed for the sentence. If either is missing, the month is shown
            // with "?" rather than with only half the sentence.
            inMoney != null && outMoney != null ->
                stringResource(R.string.reports_header_in_out, month, inMoney, outMoney)
            else -> "$month — ?"
        }
    }
    // getOrElse guards index 0 when there are no slots. The headline is then built by
    // fullMonthName instead of being read from the list.
    val headline = sentences.getOrElse(
        slots.indexOfFirst { it.month == selected }.coerceAtLeast(0),
    ) { fullMonthName(slots.firstOrNull()?.month ?: "") }
    val monthHeader = stringResource(R.string.reports_table_month)

    ChartCard(
        R.string.reports_in_out,
        headline,
        "chart-inout",
        null,
        note = {
            UnconvertedNote(
                series = series,
                hasSnapshot = hasSnapshot,
                onConnect = onConnect,
                onSetRate = onSetRate,
            )
        },
        plot = {
            ChartPlot(
                kind = ChartKind.IN_OUT,
                slots = slots,
                selectedMonth = selected,
                base = base,
                labels = fullLabels(slots),
                sentences = sentences,
                differentiateWithoutColor = rememberDifferentiateWithoutColour(),
                onSelect = onSelect,
                testTag = "chart-inout-plot",
            )
        },
        table = {
            val rows = slots.reversed().map { slot ->
                listOf(
                    fullMonthName(slot.month),
                    slot.inMinor?.let { figureText(it, base, slot.inConverted) } ?: "?",
                    slot.outMinor?.let { figureText(it, base, slot.outConverted) } ?: "?",
                )
            }
            ChartTable(
                headers = listOf(
                    monthHeader,
                    stringResource(R.string.home_in),
                    stringResource(R.string.home_out),
                ),
                rows = rows,
                testTag = "chart-inout-table",
            )
        },
    )
}

/** Profit per month, with a sentence headline for the selected month, a plot and a table. */
@Composable
private fun ProfitChart(
    slots: List<ChartSlot>,
    series: List<SeriesMonth>,
    selected: String,
    base: String,
    onSelect: (String) -> Unit,
    hasSnapshot: Boolean,
    onConnect: () -> Unit,
    onSetRate: (String) -> Unit,
) {
    // The sentences list has one entry per slot, in slot order, because ChartPlot receives both
    // lists side by side.
    val sentences = slots.map { slot -> profitSentence(base, slot) }
    // If the selected month is not among the slots, indexOfFirst gives -1, and the headline falls
    // back to the first slot's sentence.
    val headline = sentences[slots.indexOfFirst { it.month == selected }.coerceAtLeast(0)]

    ChartCard(
        R.string.reports_profit_by_month,
        headline,
        "chart-profit",
        null,
        note = {
            UnconvertedNote(
                series = series,
                hasSnapshot = hasSnapshot,
                onConnect = onConnect,
                onSetRate = onSetRate,
            )
        },
        plot = {
            ChartPlot(
                kind = ChartKind.PROFIT,
                slots = slots,
                selectedMonth = selected,
                base = base,
                labels = fullLabels(slots),
                sentences = sentences,
                differentiateWithoutColor = false,
                onSelect = onSelect,
                testTag = "chart-profit-plot",
            )
        },
        table = {
            val rows = slots.reversed().map { slot ->
                listOf(
                    fullMonthName(slot.month),
                    slot.profitMinor?.let { figureText(it, base, slot.profitConverted) } ?: "?",
                )
            }
            ChartTable(
                headers = listOf(
                    stringResource(R.string.reports_table_month),
                    stringResource(R.string.reports_table_profit),
                ),
                rows = rows,
                testTag = "chart-profit-table",
            )
        },
    )
}

/**
 * The headline is built from the unsigned amount and the direction, so the sign is
 * carried by the wording rather than by the money string.
 */
@Composable
private fun profitSentence(base: String, slot: ChartSlot): String {
    val month = fullMonthName(slot.month)
    // A null profit means the month has no rate to convert with, so it gets the no-rate sentence
    // instead of an amount.
    val profit = slot.profitMinor ?: return stringResource(R.string.reports_header_no_rate, month)
    // The amount is always passed unsigned, so the loss wording does not end up with a minus sign
    // too. For example, -1250 minor units is formatted from 1250 and uses the loss string.
    val magnitude = figureText(abs(profit), base, slot.profitConverted)
    return when {
        profit > 0 -> stringResource(R.string.reports_header_profit, month, magnitude)
        // Zero falls through to the even wording, which has no amount.
        profit < 0 -> stringResource(R.string.reports_header_loss, month, magnitude)
        else -> stringResource(R.string.reports_header_even, month)
    }
}

/**
 * Kept figures per month. A shop gets its own title. A shop or a single-month book shows no
 * unconverted note. A single-month book labels its plot rows per book.
 */
@Composable
private fun KeptChart(
    slots: List<ChartSlot>,
    series: List<SeriesMonth>,
    selected: String,
    base: String,
    isShop: Boolean,
    anyConverted: Boolean,
    isBookSingleMonth: Boolean,
    onSelect: (String) -> Unit,
    hasSnapshot: Boolean,
    onConnect: () -> Unit,
    onSetRate: (String) -> Unit,
) {
    // The sentences list has one entry per slot, in slot order, because ChartPlot receives both
    // lists side by side.
    val sentences = slots.map { slot -> keptSentence(base, anyConverted, slot) }
    // If the selected month is not among the slots, indexOfFirst gives -1, and the headline falls
    // back to the first slot's sentence.
    val headline = sentences[slots.indexOfFirst { it.month == selected }.coerceAtLeast(0)]

    ChartCard(
        if (isShop) R.string.reports_kept_title_shop else R.string.reports_kept_title,
        headline,
        "chart-kept",
        null,
        note = {
            if (!isShop && !isBookSingleMonth) {
                // This note is shown only for a book that spans several months.
                UnconvertedNote(
                    series = series,
                    hasSnapshot = hasSnapshot,
                    onConnect = onConnect,
                    onSetRate = onSetRate,
                )
            }
        },
        plot = {
            // A single-month book labels its rows per book rather than by month.
            val labels = if (isBookSingleMonth) {
                // The per-book figure is always formatted as unconverted. A slot without
                // arsPerBook is labelled "?".
                slots.map { slot ->
                    slot.arsPerBook?.let { ars -> stringResource(R.string.reports_table_kept, figureText(ars, base, false)) } ?: "?"
                }
            } else {
                fullLabels(slots)
            }
            ChartPlot(
                kind = ChartKind.KEPT,
                slots = slots,
                selectedMonth = selected,
                base = base,
                labels = labels,
                sentences = sentences,
                differentiateWithoutColor = rememberDifferentiateWithoutColour(),
                onSelect = onSelect,
                testTag = "chart-kept-plot",
            )
        },
        table = {
            ChartTable(
                headers = listOf(
                    stringResource(R.string.reports_table_month),
                    stringResource(R.string.reports_kept),
                    stringResource(R.string.reports_table_kept),
                    stringResource(R.string.reports_table_kept),
                ),
                rows = slots.asReversed().map { slot ->
                    listOf(
                        fullMonthName(slot.month),
                        slot.budgetArsMinor?.let { figureText(it, base, slot.budgetConverted) } ?: "?",
                        slot.pairs?.let(::formatNumber) ?: "?",
                        slot.kept?.let { formatNumber(it, Decimals.UP_TO_FOUR) }
                            ?: "?",
                    )
                },
                testTag = "chart-kept-table",
            )
        },
    )
}
