package app.garnotec.core

/** This week is higher by [percent]. */
data class ProfitHigher(val percent: Int) : ProfitProgress
