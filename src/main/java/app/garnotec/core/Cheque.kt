package app.garnotec.core

/** A cheque; rows always carry a person. */
data class Cheque(
    val id: String,
    val personId: String,
    val direction: String, // raw value of a [ChequeDirection]
    val currency: String,
    val amountMinor: Long,
    val dueOn: String, // YYYY-MM-DD
    val status: String, // "waiting", "cleared" or "bounced"
)
