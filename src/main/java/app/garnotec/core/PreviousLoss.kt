package app.garnotec.core

/**
 * The previous month ended at a loss, and [amountMinor] carries its size.
 */
data class PreviousLoss(val amountMinor: Long) : ProfitProgress
