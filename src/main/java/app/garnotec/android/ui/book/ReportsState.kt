package app.garnotec.android.ui.book

/**
 * The three state values the reports surface reads.
 */
internal class ReportsState(
  val month: String?,
  val onMonthChange: (String?) -> Unit,
  val onOpenCategory: (String, String) -> Unit,
)
