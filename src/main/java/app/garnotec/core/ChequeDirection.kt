package app.garnotec.core

/** A cheque is received by the user or written (issued) by them. */
enum class ChequeDirection(val raw: String) { RECEIVED("received"), WRITTEN("written") }
