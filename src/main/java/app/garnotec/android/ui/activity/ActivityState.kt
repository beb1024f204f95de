package app.garnotec.android.ui.activity

import app.garnotec.android.data.ActivityEntry
import app.garnotec.core.ActivityFilter
import app.garnotec.core.activityDays
import app.garnotec.core.activityMonths
import app.garnotec.core.activityRow

import java.util.LinkedHashMap
import java.util.LinkedHashSet

/**
 * Builds what the activity list renders: the prepared rows grouped into the
 * filtered days, the months of all entries and the categories in use.
 */
fun buildActivityList(
    entries: List<ActivityEntry>,
    labels: ActivityLabels,
    filter: ActivityFilter,
    categoryOrder: List<String>,
    base: String,
    ratesPerUsd: Map<String, String>,
): ActivityList {
    // Unfiltered and including entries without a row, so months cover every entry.
    val raw = entries.map { it.entry }
    // One pass: rendered list rows, search text (only while searching) and
    // the categories in use.
    val searchTexts = LinkedHashMap<String, String>()
    // A repeated entry id overwrites the earlier row.
    val rowsById = LinkedHashMap<String, ActivityListRow>()
    val usedCategoryIds = LinkedHashSet<String>()
    for (entry in entries) {
        // Entries with no row get no list row, search text or category.
        val row = activityRow(entry.entry) ?: continue
        row.categoryId?.let(usedCategoryIds::add)
        // Without a query the search index stays empty and labels.searchText is never called.
        if (filter.query.isNotEmpty()) {
            searchTexts[entry.entry.id] = labels.searchText(entry, row)
        }
        rowsById[entry.entry.id] = ActivityListRow(
            id = entry.entry.id,
            title = labels.title(entry, row),
            subtitle = labels.secondLine(entry),
            style = row.style,
            signedMinor = row.signedMinor,
            currency = row.currency,
            baseAmountText = labels.approximateInBase(row, base, ratesPerUsd),
        )
    }
    // Ids without a prepared row are dropped from their day.
    val days = activityDays(raw, searchTextById = searchTexts, filter = filter)
        .map { day ->
            ActivityDayGroup(
                day = day.day,
                rows = day.entryIds.mapNotNull(rowsById::get),
            )
        }
    return ActivityList(
        groups = days,
        months = activityMonths(raw),
        // Only used categories, in the order of categoryOrder.
        categoryIds = categoryOrder.filter(usedCategoryIds::contains),
    )
}
