package app.garnotec.core

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate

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

// Returned when today or the shown month cannot be parsed.
private val emptyFigures = MonthFigures(
    inMinor = 0,
    outMinor = 0,
    profitMinor = 0,
    withdrawalsMinor = 0,
    ownerCapitalMinor = 0,
    creditSaleMinor = 0,
    creditPurchaseMinor = 0,
    hasIncomeOrExpense = false,
    inConverted = false,
    outConverted = false,
    profitConverted = false,
    withdrawalsConverted = false,
    ownerCapitalConverted = false,
    creditSaleConverted = false,
    creditPurchaseConverted = false,
)
private val emptySummary = MonthSummary(
    dayOfMonth = 0,
    current = emptyFigures,
    previous = null,
    spendingProgress = NoComparison,
    profitProgress = NoProfitComparison,
)

/**
 * Build the month summary, figures for the shown month against the previous month, and how
 * this month's total compares to the previous month's (both converted to the base currency
 * and summed). [month] is the shown month ("yyyy-MM"); [today] is used only to decide how far
 * a current month has run and whether to compare up to today or over the whole previous month.
 * Pure.
 */
fun monthSummary(
    entries: List<LedgerEntry>,
    baseCurrency: String,
    ratesPerUSD: Map<String, String>,
    month: String,
    today: String,
): MonthSummaryResult {
    // An unparsable today or month gives an empty summary rather than a failure, so the caller
    // still gets something to show.
    val todayDate = parseCalendarDate(today) ?: return MonthSummaryReady(emptySummary)
    val start = parseCalendarDate("$month-01") ?: return MonthSummaryReady(emptySummary)
    val inProgress = start.year == todayDate.year && start.month == todayDate.month
    // Capped at today. For a month after today's, shownEnd falls before start, so the range is
    // empty and nothing is counted.
    val shownEnd = minOf(start.withDayOfMonth(start.lengthOfMonth()), todayDate)
    val shownRange = start..shownEnd
    val previousStart = start.minusMonths(1)
    val previousDays = previousStart.lengthOfMonth()
    // A month in progress is compared with the same days of the previous month, capped at its
    // length. For example, on 31 March against a 28-day February, that is 1 to 28 February.
    val previousEnd = previousStart.withDayOfMonth(
        if (inProgress) minOf(todayDate.dayOfMonth, previousDays) else previousDays,
    )
    val previousRange = previousStart..previousEnd

    // Only a failure in the shown month fails the summary. A failure in the previous month just
    // leaves previous null and drops the comparisons.
    val current = when (val result = figures(entries, shownRange, baseCurrency, ratesPerUSD)) {
        is FiguresFailed -> return MonthSummaryFailed(result.error)
        is FiguresReady -> result.figures
    }
    val previous = (figures(entries, previousRange, baseCurrency, ratesPerUSD) as? FiguresReady)?.figures
    val spentDays = when {
        // A month after today's has no days spent yet.
        shownRange.isEmpty() -> 0
        inProgress -> todayDate.dayOfMonth
        else -> start.lengthOfMonth()
    }
    val spending = if (previous != null) spendingProgress(current.outMinor, previous.outMinor) else NoComparison

    return MonthSummaryReady(
        MonthSummary(
            dayOfMonth = spentDays,
            current = current,
            previous = previous,
            spendingProgress = spending,
            profitProgress = profitProgress(current, previous),
        ),
    )
}

/**
 * Convert entries and pieces to the base currency and total the figures for [range]. Returns
 * [FiguresFailed] if any leaf cannot be converted. Owner accounts (not profit) plus the
 * converted credit sale/purchase aggregates.
 */
fun figures(
    entries: List<LedgerEntry>,
    range: ClosedRange<LocalDate>,
    baseCurrency: String,
    ratesPerUSD: Map<String, String>,
): FiguresResult {
    val inEntries = liveEntries(entries, range)
    // Income, capital and credit sales are sign-flipped; expense, withdrawals and credit purchases
    // are kept as summed.
    val income = pieces(inEntries, "income:", negated = true)
    val expense = pieces(inEntries, "expense:")
    val withdrawals = pieces(inEntries, "owner_withdrawals")
    val capital = pieces(inEntries, "owner_capital", negated = true)
    // Profit (income, expense) excludes owner accounts; these add on top.
    // Credit sales and credit purchases, taken from the income and expense accounts.
    val receivables = pieces(inEntries, "income:", kind = "credit_sale", negated = true)
    val payables = pieces(inEntries, "expense:", kind = "credit_purchase")

    // The first conversion failure is kept and returned instead of the figures.
    var failure: ConversionResult? = null
    // Returns 0 on failure so that all six totals are still attempted. Only the first failure is
    // reported.
    fun converted(pieces: List<Balance>): Long {
        val result = baseCurrencyTotal(baseCurrency, ratesPerUSD, pieces)
        if (result is ConversionResult.Ok) return result.minor
        if (failure == null) failure = result
        return 0
    }
    val incomeMinor = converted(income)
    val expenseMinor = converted(expense)
    val withdrawalsMinor = converted(withdrawals)
    val capitalMinor = converted(capital)
    val receivablesMinor = converted(receivables)
    val payablesMinor = converted(payables)
    failure?.let { return FiguresFailed(it) }

    val incomeConverted = isConverted(baseCurrency, income)
    val expenseConverted = isConverted(baseCurrency, expense)
    return FiguresReady(
        MonthFigures(
            inMinor = incomeMinor,
            outMinor = expenseMinor,
            profitMinor = saturatingAdd(incomeMinor, saturatingNegate(expenseMinor)),
            withdrawalsMinor = withdrawalsMinor,
            ownerCapitalMinor = capitalMinor,
            creditSaleMinor = receivablesMinor,
            creditPurchaseMinor = payablesMinor,
            hasIncomeOrExpense = income.isNotEmpty() || expense.isNotEmpty(),
            inConverted = incomeConverted,
            outConverted = expenseConverted,
            profitConverted = incomeConverted || expenseConverted,
            withdrawalsConverted = isConverted(baseCurrency, withdrawals),
            ownerCapitalConverted = isConverted(baseCurrency, capital),
            creditSaleConverted = isConverted(baseCurrency, receivables),
            creditPurchaseConverted = isConverted(baseCurrency, payables),
        ),
    )
}

/**
 * True when any piece is in a currency other than the base, meaning its total went through a rate.
 */
private fun isConverted(baseCurrency: String, pieces: List<Balance>): Boolean =
    pieces.any { it.currency != baseCurrency }

/**
 * Per-account × per-currency balances from the ledger for accounts under [accountPrefix] and, if
 * set, entries of [onlyKind]. Sorted by account then currency. Pure.
 */
fun accountPieces(entries: List<LedgerEntry>, accountPrefix: String, onlyKind: String? = null): List<AccountPiece> {
    // Keyed by account and currency. Saturating addition pins a runaway sum at the Long limit
    // instead of wrapping its sign.
    val totals = mutableMapOf<Pair<String, String>, Long>()
    for (entry in entries.filter { onlyKind == null || it.kind == onlyKind }) {
        for (line in entry.lines.filter { it.account.startsWith(accountPrefix) }) {
            val key = line.account to line.currency
            totals[key] = saturatingAdd(totals.getOrDefault(key, 0), line.minor)
        }
    }
    // Sorted by account name, then currency code, so the output order does not depend on map
    // order.
    return totals.entries.sortedWith(compareBy({ it.key.first }, { it.key.second })).map {
        AccountPiece(it.key.first, it.key.second, it.value)
    }
}

private fun pieces(
    entries: List<LedgerEntry>,
    accountPrefix: String,
    kind: String? = null,
    negated: Boolean = false,
): List<Balance> = accountPieces(entries, accountPrefix, kind).map { Balance(it.currency, if (negated) saturatingNegate(it.minor) else it.minor) }

/** This month's profit compared with the previous month's. */
private fun profitProgress(current: MonthFigures, previous: MonthFigures?): ProfitProgress {
    // There is no comparison when the previous month had no income or expense pieces, even if its
    // totals would be zero.
    val prev = previous?.takeIf { it.hasIncomeOrExpense } ?: return NoProfitComparison
    val previousProfit = prev.profitMinor
    val currentProfit = current.profitMinor
    // A previous loss is reported as a positive amount, for example -500 becomes 500.
    if (previousProfit < 0) return PreviousLoss(saturatingNegate(previousProfit))
    if (previousProfit == 0L) return PreviousEven
    // With a previous profit but no current profit, a percentage would mislead, so only the
    // previous profit is given.
    if (currentProfit <= 0) return PreviousProfit(previousProfit)
    val percent = percentDifference(currentProfit, previousProfit)
    if (percent == 0) return ProfitSame
    return if (currentProfit > previousProfit) ProfitHigher(percent) else ProfitLower(percent)
}

/** This month's spending compared with the previous month's (lower is better). */
private fun spendingProgress(currentOut: Long, previousOut: Long): SpendingProgress {
    // Skip months without previous spending and negative totals.
    if (previousOut <= 0 || currentOut < 0) return NoComparison
    val percent = percentDifference(currentOut, previousOut)
    if (percent == 0) return Same
    return if (currentOut < previousOut) SpentLess(percent) else SpentMore(percent)
}

/**
 * The absolute change is taken as a share of previous, rounded half up. For example, 150 against
 * 120 gives 30 × 100 / 120 = 25. 1 against 3 gives 66.67, which rounds to 67. previous must be
 * nonzero.
 */
private fun percentDifference(current: Long, previous: Long): Int {
    val percent = (current.toBigDecimal() - previous.toBigDecimal()).abs()
        .multiply(BigDecimal(100))
        .divide(previous.toBigDecimal(), 0, RoundingMode.HALF_UP)
    // Capped at 999.
    return if (percent > BigDecimal(999)) 999 else percent.intValueExact()
}

/**
 * Long.MIN_VALUE has no positive counterpart, so it maps to Long.MAX_VALUE.
 */
fun saturatingNegate(value: Long): Long = if (value == Long.MIN_VALUE) Long.MAX_VALUE else -value

/** The absolute value, saturating like [saturatingNegate]: Long.MIN_VALUE gives Long.MAX_VALUE. */
fun magnitude(value: Long): Long = if (value < 0) saturatingNegate(value) else value
