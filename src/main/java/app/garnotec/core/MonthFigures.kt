package app.garnotec.core

/**
 * One month's figures in minor units (income, expense, profit, withdrawals, owner capital,
 * credit sales and credit purchases), each with a flag telling whether it was converted.
 */
data class MonthFigures(
    val inMinor: Long,
    val outMinor: Long,
    val profitMinor: Long,
    val withdrawalsMinor: Long,
    val ownerCapitalMinor: Long,
    val creditSaleMinor: Long,
    val creditPurchaseMinor: Long,
    val hasIncomeOrExpense: Boolean,
    val inConverted: Boolean,
    val outConverted: Boolean,
    val profitConverted: Boolean,
    val withdrawalsConverted: Boolean,
    val ownerCapitalConverted: Boolean,
    val creditSaleConverted: Boolean,
    val creditPurchaseConverted: Boolean,
) {
    /**
     * True when at least one of the seven figures was converted, so one converted value marks the
     * whole month; hasIncomeOrExpense plays no part in this.
     */
    val isConverted: Boolean
        get() = inConverted || outConverted || profitConverted || withdrawalsConverted || ownerCapitalConverted ||
            creditSaleConverted || creditPurchaseConverted
}
