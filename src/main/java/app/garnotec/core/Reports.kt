package app.garnotec.core

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate

/**
 * The spending one month spread over the categories, biggest first — or why
 * it cannot be shown.
 *
 * Expense lines are grouped straight off their account (`expense:<category>`),
 * then converted to the base through [baseCurrencyTotal]. Categories that net
 * to zero are excluded. The set is sorted by amount, descending.
 */
fun categoryBreakdown(
    entries: List<LedgerEntry>,
    baseCurrency: String,
    ratesPerUSD: Map<String, String>,
    month: String,
    today: String,
    defaultOrder: List<String>,
): CategoryBreakdownResult {
    // A month or today that does not parse gives an empty, ready breakdown rather than a failure.
    val range = dayRange(month, today)
        ?: return CategoryBreakdownReady(CategoryBreakdown(emptyList(), 0, isConverted = false))

    val pieces = accountPieces(liveEntries(entries, range), "expense:")

    // The grand total is converted first, so any conversion failure stops the breakdown before
    // categories are looked at. It includes categories that later net to zero.
    val total = pieces.convertCategory(baseCurrency, ratesPerUSD)
    if (total !is ConversionResult.Ok) return CategoryBreakdownFailed(total)
    val spendingMinor = total.minor

    // Spending nets within a category across currencies, then converts.
    val perCategory = pieces.groupBy { it.account }
    val netted = mutableListOf<Pair<String, Long>>()
    for ((account, accountPieces) in perCategory) {
        // Each category converts on its own, and one failing category fails the whole breakdown.
        val converted = accountPieces.convertCategory(baseCurrency, ratesPerUSD)
        when (converted) {
            is ConversionResult.Ok -> if (converted.minor != 0L) {
                // A category that nets to exactly zero gets no row. Rows are keyed by the name
                // after the prefix.
                netted.add(account.removePrefix("expense:") to converted.minor)
            }
            else -> return CategoryBreakdownFailed(converted)
        }
    }

    // Biggest first; ties keep the default category order, then name.
    val sorted = netted.sortedWith(
        compareByDescending<Pair<String, Long>> { it.second }
            .thenBy { categoryBreakdownPosition(defaultOrder, it.first) }
            .thenBy { it.first },
    )

    // The share is a share of positive category spending. Refunds may reduce a
    // category's displayed total, but they do not receive a negative share.
    val positiveTotal = netted.sumOf { if (it.second > 0L) it.second else 0L }
    // Rounding each share on its own means the shares need not add up to 100. Three equal
    // categories show 33 each, for 99 in all.
    val rows = sorted.map { (category, amountMinor) ->
        CategoryRow(category, amountMinor, sharePercent(amountMinor, positiveTotal))
    }

    // Counts every expense piece, including pieces in categories that were dropped for netting to
    // zero.
    return CategoryBreakdownReady(
        CategoryBreakdown(
            rows = rows,
            totalMinor = spendingMinor,
            isConverted = pieces.any { it.currency != baseCurrency },
        )
    )
}

/**
 * One category's entries, newest first: entries in the viewed month,
 * tombstones excluded, and ties by newer occurredOn then later position.
 */
fun categoryEntries(
    entries: List<LedgerEntry>,
    month: String,
    category: String,
    today: String,
): List<String> {
    val range = dayRange(month, today) ?: return emptyList()
    val account = "expense:$category"
    // Sorted ascending by date string, then by position in the live list, then reversed. So on an
    // equal date the later position comes first. The string order is chronological for
    // `YYYY-MM-DD`.
    return liveEntries(entries, range)
        .withIndex()
        .filter { (_, entry) -> entry.lines.any { it.account == account } }
        .sortedWith(
            compareBy<IndexedValue<LedgerEntry>> { it.value.occurredOn }
                .thenBy { it.index },
        )
        .reversed()
        .map { it.value.id }
}

/**
 * The last calendar months, chronological, oldest first.
 *
 * The requested window is additionally trimmed to the first live entry in
 * this book.
 */
fun monthlySeries(
    entries: List<LedgerEntry>,
    baseCurrency: String,
    ratesPerUSD: Map<String, String>,
    endMonth: String,
    slots: Int,
    today: String,
): List<SeriesMonth> {
    val bookMonths = bookMonthRange(entries, today) ?: return emptyList()
    var cursor = parseCalendarDate("${bookMonths.first}-01") ?: return emptyList()
    val end = parseCalendarDate("$endMonth-01") ?: return emptyList()
    if (end < cursor) return emptyList()

    // With end June and slots 3, the window starts in April, or at the book's first month if that
    // is later. With slots 0 nothing is emitted.
    val windowStart = maxOf(cursor, end.minusMonths(slots - 1L))
    var cumulative = 0L
    var firstFxProblem: ConversionResult? = null
    val out = mutableListOf<SeriesMonth>()

    // The life-to-date profit needs every month before the window, so the loop
    // keeps those months' figures but emits only the visible slots.
    while (cursor <= end) {
        // The first seven characters of the ISO date are the `YYYY-MM` month.
        val month = cursor.toString().take(7)
        val monthResult = dayRange(month, today)?.let { range ->
            figures(entries, range, baseCurrency, ratesPerUSD)
        }
        val figures = (monthResult as? FiguresReady)?.figures
        val problem = (monthResult as? FiguresFailed)?.error
        if (figures != null) {
            // Running figure: profit minus withdrawals plus owner capital. A failed month adds
            // nothing.
            cumulative = saturatingAdd(
                cumulative,
                saturatingAdd(
                    saturatingAdd(figures.profitMinor, saturatingNegate(figures.withdrawalsMinor)),
                    figures.ownerCapitalMinor,
                ),
            )
        }
        // The first problem sticks. keptMinor stays null for every later month, since the
        // running figure is missing that month.
        if (firstFxProblem == null) firstFxProblem = problem
        // Months before the window only feed the running figure.
        if (cursor >= windowStart) {
            out += SeriesMonth(
                month = month,
                figures = figures,
                keptMinor = if (firstFxProblem == null) cumulative else null,
                error = problem ?: firstFxProblem,
            )
        }
        cursor = cursor.plusMonths(1)
    }
    return out
}

/**
 * Spans from the month of the earliest live, parseable entry not after today, to today's month.
 * Null when today does not parse or no such entry exists.
 */
fun bookMonthRange(entries: List<LedgerEntry>, today: String): MonthRange? {
    if (parseCalendarDate(today) == null) return null
    val start = entries.asSequence()
        .filter { !it.deleted && parseCalendarDate(it.occurredOn) != null && it.occurredOn <= today }
        .minOfOrNull { it.occurredOn }
        ?: return null
    return MonthRange(start.take(7), today.take(7))
}

/** The inclusive day range of a `YYYY-MM` month, capped at today so the
 *  current month never counts days that have not happened. Null when either
 *  date or the month does not parse. */
private fun dayRange(month: String, today: String): ClosedRange<LocalDate>? {
    val first = parseCalendarDate("$month-01") ?: return null
    val todayDate = parseCalendarDate(today) ?: return null
    // lengthOfMonth covers leap years, so a leap February ends on the 29th.
    val monthEnd = first.withDayOfMonth(first.lengthOfMonth())
    return first..minOf(monthEnd, todayDate)
}

/** Live (non-deleted), dated-within entries of a ledger range. */
fun liveEntries(entries: List<LedgerEntry>, range: ClosedRange<LocalDate>): List<LedgerEntry> =
    entries.filter {
        val date = parseCalendarDate(it.occurredOn)
        !it.deleted && date != null && date in range
    }

/**
 * A category total converts through the same function as the base-currency
 * total, [baseCurrencyTotal].
 */
private fun List<AccountPiece>.convertCategory(
    baseCurrency: String,
    ratesPerUSD: Map<String, String>,
): ConversionResult = baseCurrencyTotal(
    base = baseCurrency,
    ratesPerUSD = ratesPerUSD,
    balances = map { Balance(it.currency, it.minor) },
)

/**
 * Categories missing from the order sort after all listed ones, then by name.
 */
private fun categoryBreakdownPosition(categoryOrder: List<String>, category: String): Int {
    val index = categoryOrder.indexOf(category)
    return if (index >= 0) index else categoryOrder.size
}

/** amount / total as a percent, rounded half-up. */
private fun sharePercent(amountMinor: Long, totalMinor: Long): Int {
    // Non-positive amounts, such as refund-net categories, get 0. The amount never exceeds the
    // positive total, so the result is 0..100. Examples: 1 of 3 is 33, and 2 of 3 is 67.
    if (amountMinor <= 0L || totalMinor <= 0L) return 0
    return BigDecimal(amountMinor)
        .multiply(BigDecimal(100))
        .divide(BigDecimal(totalMinor), 0, RoundingMode.HALF_UP)
        .intValueExact()
}
