package app.garnotec.core

/**
 * The previous week ended in profit, and [amountMinor] carries its size.
 */
data class PreviousProfit(val amountMinor: Long) : ProfitProgress
