package app.garnotec.core

/**
 * First and last bound of a month range.
 */
data class MonthRange(
    val first: String,
    val last: String,
)
