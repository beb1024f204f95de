package app.garnotec.android.ui.reports

/** Route to one category in a given month. */
data class CategoryRoute(val categoryId: String, val month: String)
