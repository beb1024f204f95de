package app.garnotec.core

/** An entry line whose [currency] is not a known currency code. */
public data class UnknownCurrency(
    val currency: String,
) : EntryError
