package app.garnotec.core

/** Spending came in over by [percent]% (pure). */
public data class SpentMore(
    /** The overspend magnitude, as a whole percentage. */
    val percent: Int,
) : SpendingProgress
