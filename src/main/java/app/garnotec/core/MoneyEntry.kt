package app.garnotec.core

/** A two-line money entry: the cash account against an expense or income category account. */
fun moneyEntry(
    id: String,
    direction: MoneyDirection,
    amountMinor: Long,
    currency: String,
    categoryId: String,
    cashAccount: String = "cash",
): Entry {
    // Each pair cancels out, so the entry balances. A zero amountMinor fails validation as
    // ZeroAmount.
    val lines = when (direction) {
        MoneyDirection.MONEY_OUT -> listOf(
            EntryLine(cashAccount, currency, -amountMinor),
            EntryLine("expense:$categoryId", currency, amountMinor),
        )

        MoneyDirection.MONEY_IN -> listOf(
            EntryLine(cashAccount, currency, amountMinor),
            EntryLine("income:$categoryId", currency, -amountMinor),
        )
    }
    return Entry(id, direction.raw, lines)
}

// Adds, clamping to the Long range on overflow.
fun saturatingAdd(a: Long, b: Long): Long = try {
    Math.addExact(a, b)
} catch (e: ArithmeticException) {
    // Overflow only happens when a and b share a sign, so b's sign picks the bound.
    if (b > 0) Long.MAX_VALUE else Long.MIN_VALUE
}

/**
 * What is on hand: a fold of the ledger's cash and bank lines per currency, the base currency
 * first and the rest code-sorted.
 */
fun balances(entries: List<LedgerEntry>, baseCurrency: String): List<CurrencyBalance> =
    balances(entries, setOf("cash", "bank"), baseCurrency)

/**
 * The same fold over any set of accounts, skipping deleted entries.
 */
fun balances(entries: List<LedgerEntry>, accounts: Set<String>, baseCurrency: String): List<CurrencyBalance> {
    // The sorted map gives the code order for the currencies after the base.
    val sums = sortedMapOf<String, Long>()
    for (entry in entries.filter { !it.deleted }) {
        for (line in entry.lines.filter { it.account in accounts }) {
            sums[line.currency] = saturatingAdd(sums.getOrDefault(line.currency, 0L), line.minor)
        }
    }
    // partition keeps that order: sums in AED, EUR and USD with base EUR come out as EUR, AED,
    // USD. The base appears only if one of its lines is in these accounts.
    return sums.map { CurrencyBalance(it.key, it.value) }.partition { it.currency == baseCurrency }
        .let { (base, others) -> base + others }
}
