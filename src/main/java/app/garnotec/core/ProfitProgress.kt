package app.garnotec.core

/** This week's profit compared with the previous week. */
sealed interface ProfitProgress
