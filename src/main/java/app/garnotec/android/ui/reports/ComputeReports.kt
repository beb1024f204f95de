package app.garnotec.android.ui.reports

import app.garnotec.android.data.Category
import app.garnotec.core.LedgerEntry

/** Builds the reports model for [month] from the entries, categories and rates. */
internal suspend fun computeReports(
    newestFirst: List<LedgerEntry>, categories: List<Category>, rates: Map<String, String>,
    base: String, month: String?, today: String,
) =
    Computed(buildReportsModel(newestFirst, categories, rates, base, month, today))
