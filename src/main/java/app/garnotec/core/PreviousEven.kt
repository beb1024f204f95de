package app.garnotec.core

/**
 * The previous month ended even; unlike the loss and profit variants, it carries no amount.
 */
data object PreviousEven : ProfitProgress
