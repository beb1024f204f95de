package app.garnotec.core

/** This month is lower by [percent]. */
data class ProfitLower(val percent: Int) : ProfitProgress
