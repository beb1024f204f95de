package app.garnotec.android.ui.reports

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garnotec.android.R
import app.garnotec.android.ui.RateGapButton
import app.garnotec.android.ui.figureText
import app.garnotec.android.ui.missingCurrency
import app.garnotec.android.ui.theme.muted
import app.garnotec.core.SeriesMonth

@Composable
private fun LegendItem(color: Color, arrow: Int, label: Int) {
    Row(
        modifier = Modifier.padding(end = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(12.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(color),
        )
        // The arrow is decorative; the label next to it carries the meaning.
        Icon(
            painter = painterResource(arrow),
            contentDescription = null,
            modifier = Modifier.size(14.dp),
        )
        Text(stringResource(label), fontSize = 13.sp, lineHeight = 20.sp)
    }
}

@Composable
private fun UnconvertedNote(
    series: List<SeriesMonth>,
    hasSnapshot: Boolean,
    onConnect: () -> Unit,
    onSetRate: (String) -> Unit,
) {
    // Only the first month that failed to convert drives the note.
    val month = series.firstOrNull { it.error != null } ?: return
    Text(
        stringResource(R.string.reports_unconverted),
        modifier = Modifier.testTag("reports-unconverted"),
        color = muted, fontSize = 13.sp, lineHeight = 20.sp,
    )
    // This month was picked because its error is non-null, so the !! holds.
    RateGapButton(missingCurrency(month.error!!), hasSnapshot, onConnect, onSetRate)
}

@Composable
private fun InOutChart(
    slots: List<ChartSlot>,
    series: List<SeriesMonth>,
    month: String,
    base: String,
    isShop: Boolean,
    onSelect: (String) -> Unit,
    hasSnapshot: Boolean,
    onConnect: () -> Unit,
    onSetRate: (String) -> Unit,
) {
    // Spoken summary of one month; months without an income figure get the no-rate text.
    @Composable
    fun sentence(slot: ChartSlot): String {
        val name = fullMonthName(slot.month)
        // Without an income figure, the outgoing figure is not spoken either.
        val inMinor = slot.inMinor ?: return stringResource(R.string.reports_header_no_rate, name)
        return stringResource(
            R.string.reports_header_in_out,
            name,
            figureText(inMinor, base, slot.inConverted),
            figureText(slot.outMinor ?: 0L, base, slot.outConverted),
        )
    }

    // Sentences are built once here for every slot. The same list is passed to the bars so each
    // bar gets matching spoken text.
    val showSentences = slots.map { sentence(it) }
    // slots must not be empty, or index 0 is out of range. A month not found among the slots
    // (indexOfFirst gives -1) falls back to the first slot's sentence.
    val showSentence = showSentences[slots.indexOfFirst { it.month == month }.coerceAtLeast(0)]
    // The label ids are shared by the legend and the table, so both name the series the same way.
    val labelIn = if (isShop) R.string.shop_income else R.string.home_in
    val labelOut = if (isShop) R.string.shop_expenses else R.string.home_out
    val tableMonth = stringResource(R.string.reports_table_month)
    ChartCard(
        if (isShop) R.string.reports_in_out_shop else R.string.reports_in_out,
        showSentence, "chart-inout",
        legend = {
            FlowRow {
                LegendItem(ChartGreen, R.drawable.ic_arrow_down, labelIn)
                LegendItem(ChartClay, R.drawable.ic_arrow_up, labelOut)
            }
        },
        unconverted = { UnconvertedNote(series, hasSnapshot, onConnect, onSetRate) },
        render = { InOutBars(slots, month, base, showSentences, onSelect) },
        table = {
            ReportTable(
                tableMonth,
                labelIn to slots.map { "${it.month}|${it.inMinor}" },
                labelOut to slots.map { "${it.month}|${it.outMinor}" },
                slots.map { it.incomeHeadCell(base) },
                slots.map { it.expenseHeadCell(base) },
            ) { id, minor -> FigureText(minor!!, base, converted = false, modifier = Modifier.ltrDirection(), testTag = id) }
        },
    )
}
