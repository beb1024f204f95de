package app.garnotec.core

/** What a transition does to the ledger. */
enum class ChequePosting(val raw: String) { None("none"), Cleared("cleared"), Reversed("reversed") }
