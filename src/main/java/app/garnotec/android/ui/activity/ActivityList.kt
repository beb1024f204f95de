package app.garnotec.android.ui.activity

/**
 * The activity list: its day groups, months and category ids.
 */
data class ActivityList(
    val groups: List<ActivityDayGroup>,
    val months: List<String>,
    val categoryIds: List<String>,
)
