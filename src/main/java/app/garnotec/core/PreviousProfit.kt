package app.garnotec.core

/**
 * The previous month ended in profit, and [amountMinor] carries its size.
 */
data class PreviousProfit(val amountMinor: Long) : ProfitProgress
