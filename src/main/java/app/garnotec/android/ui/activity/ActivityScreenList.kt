package app.garnotec.android.ui.activity

import app.garnotec.android.data.ActivityEntry
import app.garnotec.android.data.Book
import app.garnotec.core.ActivityFilter

// The screen's list computation: builds the activity list from the current
// inputs, with the book's base currency for the approximate amounts.
internal fun activityScreenList(
    entries: List<ActivityEntry>,
    labels: ActivityLabels,
    filter: ActivityFilter,
    categoryOrder: List<String>,
    book: Book,
    ratesPerUsd: Map<String, String>,
): ActivityList = buildActivityList(
    entries = entries,
    labels = labels,
    filter = filter,
    categoryOrder = categoryOrder,
    base = book.baseCurrency,
    ratesPerUsd = ratesPerUsd,
)
