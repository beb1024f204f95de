package app.garnotec.core

/**
 * kind is kept as a raw string, so an unknown kind only shows up when validateEntry runs.
 */
data class Entry(val id: String, val kind: String, val lines: List<EntryLine>)

/**
 * A valid entry has a known kind, at least two lines, no zero amounts, a known
 * currency on every line, and debits and credits that cancel out in every
 * currency without overflowing. Returns null when it is valid, or the first
 * problem found.
 */
fun validateEntry(entry: Entry): EntryError? {
    if (EntryKind.entries.none { it.raw == entry.kind }) {
        return UnknownKind(entry.kind)
    }
    if (entry.lines.size < 2) {
        return TooFewLines
    }
    if (entry.lines.any { it.minor == 0L }) {
        return ZeroAmount
    }
    entry.lines.firstNotNullOfOrNull { line ->
        if (Currencies.find(line.currency) == null) UnknownCurrency(line.currency) else null
    }?.let { return it }
    val sums = LinkedHashMap<String, Long>()
    val overflowed = LinkedHashSet<String>()
    for (line in entry.lines) {
        val current = sums.getOrDefault(line.currency, 0L)
        try {
            sums[line.currency] = Math.addExact(current, line.minor)
        } catch (e: ArithmeticException) {
            overflowed.add(line.currency)
        }
    }
    /**
     * Going in code order makes the reported currency independent of line order. Overflow is
     * checked first because a sum that overflowed stopped at its last good value.
     */
    for (currency in (sums.keys + overflowed).sorted()) {
        if (currency in overflowed) return AmountOverflow(currency)
        if (sums.getValue(currency) != 0L) return UnbalancedCurrency(currency)
    }
    return null
}
