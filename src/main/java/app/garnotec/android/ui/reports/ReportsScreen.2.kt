package app.garnotec.android.ui.reports

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garnotec.android.R
import app.garnotec.android.currentLanguage
import app.garnotec.android.data.Category
import app.garnotec.android.ui.deviceRegion
import app.garnotec.android.ui.monthNameOf
import app.garnotec.android.ui.theme.green
import app.garnotec.android.ui.theme.muted
import app.garnotec.core.CategoryBreakdownReady
import app.garnotec.core.CategoryBreakdownResult
import app.garnotec.core.LedgerEntry
import app.garnotec.core.MonthRange
import app.garnotec.core.MonthSummaryReady
import app.garnotec.core.MonthSummaryResult
import app.garnotec.core.SeriesMonth
import app.garnotec.core.balances
import app.garnotec.core.bookMonthRange
import app.garnotec.core.categoryBreakdown
import app.garnotec.core.monthSummary
import app.garnotec.core.monthlySeries

@Composable
private fun fullMonthName(month: String): String {
    val language = currentLanguage(LocalConfiguration.current).code
    // Appending "-01" turns a month like "2024-03" into the date "2024-03-01".
    return monthNameOf("$month-01", language, deviceRegion())
}

@Composable
private fun EmptyReports(onAddEntry: () -> Unit) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            stringResource(R.string.reports_empty),
            fontSize = 18.sp,
            lineHeight = 26.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.testTag("reports-empty"),
        )
        Text(stringResource(R.string.reports_empty_detail), fontSize = 15.sp, lineHeight = 22.sp, color = muted)
        val shape = RoundedCornerShape(22.dp)
        // The outer top padding stays outside the click area. Clipping before clickable keeps the
        // press ripple inside the rounded border.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier
                .padding(top = 12.dp)
                .testTag("reports-add-entry")
                .heightIn(min = 48.dp)
                .clip(shape)
                .border(1.dp, green, shape)
                .clickable(role = Role.Button, onClick = onAddEntry)
                .padding(horizontal = 16.dp),
        ) {
            // No content description, since the text beside it labels the button.
            Icon(painterResource(R.drawable.ic_add), null, Modifier.size(18.dp))
            Text(stringResource(R.string.home_add_entry), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun SectionHeading(text: Int) {
    Text(
        stringResource(text),
        fontSize = 14.sp,
        lineHeight = 20.sp,
        fontWeight = FontWeight.SemiBold,
        color = muted,
    )
}

internal fun buildReportsModel(
    newestFirst: List<LedgerEntry>,
    categories: List<Category>,
    rates: Map<String, String>,
    base: String,
    month: String?,
    today: String,
): ReportsModel? {
    // Reverse the newest-first list so the core helpers get the ledger oldest first. asReversed
    // gives a view, so nothing is copied.
    val ledger = newestFirst.asReversed()
    // A ledger with no month range has nothing to report, so the model is null.
    val range = bookMonthRange(ledger, today) ?: return null
    // With no month given, the newest month is used. A month outside the range is clamped to it by
    // string order, e.g. "2023-01" with range "2024-02".."2024-06" becomes "2024-02".
    val selectedMonth = (month ?: range.last).coerceIn(range.first, range.last)
    val summary = monthSummary(ledger, base, rates, selectedMonth, today)
    // Only money-out categories feed the breakdown, with their ids passed in sort order.
    val moneyOutCategoryIds = categories
        .filter { it.direction == "money_out" }
        .sortedBy { it.sort }
        .map { it.id }
    val breakdown = categoryBreakdown(
        ledger,
        base,
        rates,
        selectedMonth,
        today,
        moneyOutCategoryIds,
    )
    // Six months ending at the window end month.
    val exploredSeries = monthlySeries(
        ledger,
        base,
        rates,
        windowEndMonth(selectedMonth, range.last),
        6,
        today,
    )
    val series = chartSlots(exploredSeries)
    // Any conversion in the summary, breakdown or chart marks the model. Safe casts let non-ready
    // results count as not converted.
    val isConverted = (summary as? MonthSummaryReady)?.summary?.current?.isConverted == true ||
        (breakdown as? CategoryBreakdownReady)?.breakdown?.isConverted == true ||
        series.any { it.isConverted }
    return ReportsModel(range, selectedMonth, summary, breakdown, exploredSeries, series, isConverted, balances(ledger, base))
}
