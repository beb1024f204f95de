package app.garnotec.core

/** A net for one currency. */
data class CurrencyBalance(val currency: String, val minor: Long)
