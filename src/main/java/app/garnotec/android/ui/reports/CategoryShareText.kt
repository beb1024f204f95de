package app.garnotec.android.ui.reports

/** Which sentence a category breakdown share carries. */
enum class CategoryShareText { TAKEN_BACK, TINY, PERCENT }
