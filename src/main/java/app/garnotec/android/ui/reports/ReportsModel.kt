package app.garnotec.android.ui.reports

import app.garnotec.core.CategoryBreakdownResult
import app.garnotec.core.CurrencyBalance
import app.garnotec.core.MonthRange
import app.garnotec.core.MonthSummaryResult
import app.garnotec.core.SeriesMonth

/** Everything the reports screen reads. */
internal class ReportsModel(
    val range: MonthRange,
    val chosen: String,
    val summary: MonthSummaryResult,
    val breakdown: CategoryBreakdownResult,
    val series: List<SeriesMonth>,
    val slots: List<ChartSlot>,
    val anyConverted: Boolean,
    /** Balance per held currency. */
    val held: List<CurrencyBalance>,
)
