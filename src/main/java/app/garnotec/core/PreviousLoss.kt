package app.garnotec.core

/**
 * The previous week ended at a loss, and [amountMinor] carries its size.
 */
data class PreviousLoss(val amountMinor: Long) : ProfitProgress
