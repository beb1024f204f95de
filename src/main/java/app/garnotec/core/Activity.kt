package app.garnotec.core

import kotlin.math.abs

/**
 * The activity screen's view of entries:
 *
 *  - [activityRow] makes plain words out of entry lines: the one category line becomes a signed
 *    amount for that category.
 *  - [entryEditPath] says how an entry can be edited in place; null means it can only be undone.
 *  - [activityDays] applies the filters and groups the survivors by day.
 */

/**
 * The activity row for an entry, or null when the entry has nothing to show.
 *
 * A row carries one signed category amount: the first non-zero line that touches
 * income:/expense:. Entries without a category line show the first positive line, sign-free.
 * The row's place is a cash/bank line, so such entries still say where the money moved.
 */
fun activityRow(entry: LedgerEntry): ActivityRow? {
    val place = entry.lines.placeOfMoney()
    // Long.MIN_VALUE is skipped because negating it overflows back to itself, which would show the
    // wrong sign. Zero lines carry no direction.
    entry.lines.firstOrNull { categoryId(it.account) != null && it.minor != 0L && it.minor != Long.MIN_VALUE }?.let { line ->
        val moneyIn = line.minor < 0 // a negative category line is money in
        return ActivityRow(
            id = entry.id,
            day = entry.occurredOn,
            kind = entry.kind,
            style = if (moneyIn) ActivityStyle.MONEY_IN else ActivityStyle.MONEY_OUT,
            currency = line.currency,
            signedMinor = -line.minor, // money in shows +, money out shows -
            categoryId = categoryId(line.account),
            moneyPlace = place,
        )
    }
    // An entry whose lines are all zero or negative gets no row and drops out of the activity.
    return entry.lines
        .firstOrNull { it.minor > 0 }
        ?.let { line -> ActivityRow(entry.id, entry.occurredOn, entry.kind, ActivityStyle.NEUTRAL, line.currency, line.minor, null, place) }
}

/**
 * The movement's place: the first positive cash or bank line, else the first cash or bank line
 * found. Names one place plainly instead of an account path.
 */
private fun List<EntryLine>.placeOfMoney(): String? {
    val movements = filter { it.account == "cash" || it.account == "bank" }
    return movements.firstOrNull { it.minor > 0 }?.account ?: movements.firstOrNull()?.account
}

/** Categories live as leaves under income:/expense:; other accounts have none. */
private fun categoryId(account: String): String? = when {
    // Income and expense leaves share one id space: "income:food" and "expense:food" both give
    // "food".
    account.startsWith("income:") -> account.removePrefix("income:")
    account.startsWith("expense:") -> account.removePrefix("expense:")
    else -> null
}

/** How an entry can be edited in place, keyed by its kind (null = undo only). */
fun entryEditPath(kind: String): EntryEditPath? = when (kind) {
    "money_in", "money_out" -> EntryEditPath.MONEY
    "credit_sale", "credit_purchase" -> EntryEditPath.DEBT
    "debt_given", "debt_received" -> EntryEditPath.DEBT
    "debt_repaid_in", "debt_repaid_out" -> EntryEditPath.PAYMENT
    "cheque_cleared", "cheque_reversed" -> EntryEditPath.CHEQUE
    "owner_capital", "owner_withdrawal" -> EntryEditPath.OWNER
    "transfer" -> EntryEditPath.TRANSFER
    // Every other kind: undo only.
    else -> null
}

/**
 * Filter the entries and group consecutive entries of the same day, keeping input order.
 * [searchTextById] is the search text per entry id — free-text words must match it; words that
 * look like amounts also match the row's amount.
 */
fun activityDays(
    entries: List<LedgerEntry>,
    searchTextById: Map<String, String>,
    filter: ActivityFilter,
): List<ActivityDay> {
    // The query is normalised the same way as the search text, so both compare alike. A blank
    // query gives no words and no text filtering.
    val words = normalizeSearchText(filter.query).split(" ").filter { it.isNotEmpty() }.map { word ->
        QueryWord(text = word, amountPrefix = amountWord(word))
    }
    val days = mutableListOf<ActivityDay>()
    for (entry in entries.filter { !it.deleted }) {
        val row = activityRow(entry) ?: continue
        if (filter.month != null && row.day.take(7) != filter.month) continue
        if (filter.categoryId != null && row.categoryId != filter.categoryId) continue
        if (filter.direction != null && row.style != styleOf(filter.direction)) continue
        if (words.isNotEmpty()) {
            val normalized = normalizeSearchText(searchTextById[entry.id].orEmpty())
            val plainAmount = plainAmountText(row)
            // Every word must match, either in the text or as an amount prefix.
            val matches = words.all { word ->
                normalized.contains(word.text) || (word.amountPrefix != null && plainAmount.startsWith(word.amountPrefix))
            }
            if (!matches) continue
        }
        // Only adjacent entries merge, so a day that reappears later starts a new group.
        val last = days.lastOrNull()
        if (last != null && last.day == row.day) {
            days[days.lastIndex] = ActivityDay(row.day, last.entryIds + row.id)
        } else {
            days.add(ActivityDay(row.day, listOf(row.id)))
        }
    }
    return days
}

/** The year-months present, newest first — the month chooser's options. */
fun activityMonths(entries: List<LedgerEntry>): List<String> =
    entries
        .filter { !it.deleted }
        .map { it.occurredOn.take(7) }
        .distinct()
        .sortedDescending()

/** MoneyDirection and ActivityStyle are the same two colours. */
private fun styleOf(direction: MoneyDirection): ActivityStyle =
    if (direction == MoneyDirection.MONEY_IN) ActivityStyle.MONEY_IN else ActivityStyle.MONEY_OUT

/** Plain reading of the row's amount (whole part, then shown decimals), for amount-prefix search. */
private fun plainAmountText(row: ActivityRow): String {
    // An unknown currency gives "", so amount words never match and only the text can.
    val currency = Currencies.find(row.currency) ?: return ""
    // Padding to exponent + 1 digits keeps at least one whole digit. With exponent 2, 5 becomes
    // "005": whole "0", decimals "05".
    val digits = abs(row.signedMinor).toString().padStart(currency.exponent + 1, '0')
    val whole = digits.dropLast(currency.exponent)
    // Extra decimals are cut, not rounded. With exponent 3 and 2 shown, 12345 reads "12.34".
    val frac = digits.takeLast(currency.exponent).take(currency.displayDecimals)
    return if (frac.isEmpty()) whole else "$whole.$frac"
}
