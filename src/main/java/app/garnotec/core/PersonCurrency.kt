package app.garnotec.core

/** Key for one person's position in one currency. */
internal data class PersonCurrency(val personId: String, val currency: String)
