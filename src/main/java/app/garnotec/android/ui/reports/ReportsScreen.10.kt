package app.garnotec.android.ui.reports

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import app.garnotec.android.R
import app.garnotec.android.ui.figureText
import app.garnotec.android.ui.theme.muted

// Kept-amount chart pieces: header sentence, note, plot and table.
@Composable
private fun keptChartSentence(
    currency: String?,
    shop: Boolean,
    slot: ChartSlot,
): String {
    val month = fullMonthName(slot.month)
    // A slot with no kept amount gets the no-rate header, which names only the month.
    val minor = slot.keptMinor ?: return stringResource(R.string.reports_header_no_rate, month)
    return stringResource(R.string.reports_header_kept, month, figureText(minor, currency, shop))
}

@Composable
private fun keptChartNote(
    shop: Boolean,
    anyApproximate: Boolean,
    unconvertedMonths: List<SeriesMonth>,
    unconverted: Boolean,
    onOpenRates: () -> Unit,
    onSelectMonth: (month: String) -> Unit,
) {
    Text(
        stringResource(if (shop) R.string.reports_kept_note_shop else R.string.reports_kept_note),
        color = muted,
        fontSize = 13.sp,
        lineHeight = 20.sp,
        modifier = Modifier.testTag("chart-kept-note"),
    )
    // The second-month line appears only when at least one slot is approximate.
    if (anyApproximate) {
        Text(
            stringResource(R.string.reports_second_month),
            color = muted,
            fontSize = 13.sp,
            lineHeight = 20.sp,
            modifier = Modifier.testTag("chart-kept-second"),
        )
    }
    UnconvertedNote(unconvertedMonths, unconverted, onOpenRates, onSelectMonth)
}

@Composable
private fun keptChartPlot(
    shop: Boolean,
    points: List<ChartSlot>,
    currency: String?,
    selectedTitle: String,
    unconvertedMonths: List<SeriesMonth>,
    onSelectMonth: (month: String) -> Unit,
) {
    // Shop mode draws no plot and returns here, but the note and table still render for shop.
    if (shop) return
    ChartPlot(
        ChartKind.KEPT,
        points,
        currency,
        selectedTitle,
        fullLabels(points),
        unconvertedMonths,
        false,
        onSelectMonth,
        "chart-kept-plot",
    )
}

@Composable
private fun keptChartTable(
    points: List<ChartSlot>,
    currency: String?,
    shop: Boolean,
) {
    // Table rows run in the reverse of plot order, so the last slot in points becomes the first
    // row.
    val rows = points.reversed().map { p ->
        listOf(
            fullMonthName(p.month),
            p.keptMinor?.let { figureText(it, currency, shop) } ?: "?",
        )
    }
    ChartTable(
        headers = listOf(
            stringResource(R.string.reports_table_month),
            stringResource(R.string.reports_table_kept),
        ),
        rows = rows,
        tag = "chart-kept-table",
    )
}
