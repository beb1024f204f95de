package app.garnotec.core

/** Spending came in under by [percent]% (pure). */
public data class SpentLess(
    /** The underspend magnitude, as a whole percentage. */
    val percent: Int,
) : SpendingProgress
