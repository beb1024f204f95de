package app.garnotec.android.ui.reports

/**
 * One month's figures for the reports charts. A null figure has no value to draw; the flags mark
 * each figure's conversion state.
 */
data class ChartSlot(
    val month: String,
    val inMinor: Long?,
    val outMinor: Long?,
    val profitMinor: Long?,
    val keptMinor: Long?,
    val inConverted: Boolean,
    val outConverted: Boolean,
    val profitConverted: Boolean,
) {
    /** Whether any of the three figures is flagged. */
    val isConverted: Boolean
        get() = inConverted || outConverted || profitConverted
}
