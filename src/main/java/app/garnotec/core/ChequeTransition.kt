package app.garnotec.core

/** The next status plus the ledger effect a transition carries. */
data class ChequeTransition(val newStatus: String, val posting: ChequePosting)
