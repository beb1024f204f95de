package app.garnotec.core

/** An entry whose lines in [currency] sum past the Long range. */
public data class AmountOverflow(
    val currency: String,
) : EntryError
