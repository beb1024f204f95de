package app.garnotec.core

/** No previous-month income/expense to compare against. */
data object NoProfitComparison : ProfitProgress
