package app.garnotec.core

/** An entry whose debits and credits in [currency] do not cancel out. */
public data class UnbalancedCurrency(
    val currency: String,
) : EntryError
