package app.garnotec.core

/** This month's profit compared with the previous month's. */
sealed interface ProfitProgress
