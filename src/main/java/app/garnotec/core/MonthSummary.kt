package app.garnotec.core

/**
 * Current month's figures plus the previous month's (if any) for comparison,
 * with spending and profit progress.
 */
data class MonthSummary(
    val dayOfMonth: Int,
    val current: MonthFigures,
    val previous: MonthFigures?,
    val spendingProgress: SpendingProgress,
    val profitProgress: ProfitProgress,
)
