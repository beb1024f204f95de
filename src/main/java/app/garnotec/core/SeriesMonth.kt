package app.garnotec.core

/** One month of a series (pure). */
public data class SeriesMonth(
    /** The month label. */
    val month: String,
    /** That month's figures, or null. */
    val figures: MonthFigures?,
    /** Minor units kept for the month, or null. */
    val keptMinor: Long?,
    /** The conversion failure for this month, or null. */
    val error: ConversionResult?,
)
