package app.garnotec.core

/** One line of an entry: where the money sits or what the movement is for. */
data class EntryLine(val account: String, val currency: String, val minor: Long)
