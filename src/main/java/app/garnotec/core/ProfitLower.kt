package app.garnotec.core

/** This week is lower by [percent]. */
data class ProfitLower(val percent: Int) : ProfitProgress
