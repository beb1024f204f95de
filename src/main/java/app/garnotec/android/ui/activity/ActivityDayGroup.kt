package app.garnotec.android.ui.activity

/** One day's rows. */
data class ActivityDayGroup(val day: String, val rows: List<ActivityListRow>)
