package app.garnotec.core

/**
 * This week matches the previous week, so there is no percent to carry.
 */
data object ProfitSame : ProfitProgress
