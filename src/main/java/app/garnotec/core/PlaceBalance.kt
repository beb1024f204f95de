package app.garnotec.core

/** One place's balances: the currency-lines, their base-currency total, and whether any line is in another currency. */
data class PlaceBalance(
    val balances: List<CurrencyBalance>,
    val baseTotal: ConversionResult,
    val isConverted: Boolean
)
