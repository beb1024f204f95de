package app.garnotec.core

/**
 * This month matches the previous month, so there is no percent to carry.
 */
data object ProfitSame : ProfitProgress
