package app.garnotec.core

/** This month is higher by [percent]. */
data class ProfitHigher(val percent: Int) : ProfitProgress
