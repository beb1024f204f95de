package app.garnotec.core

private fun placeBalance(
    entries: List<LedgerEntry>,
    baseCurrency: String,
    ratesPerUSD: Map<String, String>,
    place: String
): PlaceBalance {
    // Only lines in this place feed both the currency lines and the total.
    val balances = balances(entries, setOf(place), baseCurrency)
    // The total only ever covers this place's own lines.
    val baseTotal = baseCurrencyTotal(
        baseCurrency, ratesPerUSD,
        balances.map { Balance(it.currency, it.minor) }
    )
    // This is true if any line is in a currency other than the base, whatever baseTotal holds.
    return PlaceBalance(
        balances = balances,
        baseTotal = baseTotal,
        isConverted = balances.any { it.currency != baseCurrency }
    )
}

/**
 * The cash and bank balances from the entries and the rates. Each place keeps its own
 * currencies and its own base-currency total; neither is folded into the other.
 */
fun placeBalances(
    entries: List<LedgerEntry>,
    baseCurrency: String,
    ratesPerUSD: Map<String, String>
): PlaceBalances = PlaceBalances(
    cash = placeBalance(entries, baseCurrency, ratesPerUSD, "cash"),
    bank = placeBalance(entries, baseCurrency, ratesPerUSD, "bank")
)
