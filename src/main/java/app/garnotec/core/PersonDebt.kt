package app.garnotec.core

/**
 * One person's open position in one currency, as the history shows it: what their open
 * activity nets out to, when that activity began, and — when it carries a promise — when
 * it falls due. A zero net is no position at all and is never materialized.
 */
data class PersonDebt(
    val personId: String,
    val currency: String,
    val netMinor: Long,
    val since: String,
    val nextDue: String?
)
