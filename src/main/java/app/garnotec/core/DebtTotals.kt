/*
 * Splits per-person debts by the sign of netMinor and totals each side in the base currency with
 * rates per USD. Zero nets fall on neither side.
 */
package app.garnotec.core

/** Debt totals on both sides: what others owe me and what I owe. */
data class DebtTotals(val owedToMe: DebtTotal, val iOwe: DebtTotal)

private fun sideTotal(
    baseCurrency: String,
    ratesPerUSD: Map<String, String>,
    debts: List<PersonDebt>,
): DebtTotal {
    /**
     * Magnitudes make the I-owe side total positive.
     */
    val total = baseCurrencyTotal(
        baseCurrency,
        ratesPerUSD,
        debts.map {
            Balance(
                it.currency,
                magnitude(it.netMinor),
            )
        },
    )
    /**
     * Distinct ids, so one person owing in two currencies counts once.
     */
    val people =
        debts.map { it.personId }.toSet().size
    val converted = debts.any { it.currency != baseCurrency }
    return DebtTotal(people, total, converted)
}

fun debtTotals(
    debts: List<PersonDebt>,
    baseCurrency: String,
    ratesPerUSD: Map<String, String>,
): DebtTotals {
    val owedToMe =
        debts.filter { it.netMinor > 0 }
    val iOwe =
        debts.filter { it.netMinor < 0 }
    return DebtTotals(
        sideTotal(baseCurrency, ratesPerUSD, owedToMe),
        sideTotal(baseCurrency, ratesPerUSD, iOwe),
    )
}
