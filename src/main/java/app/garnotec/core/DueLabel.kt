package app.garnotec.core

/** A due-date phrase: its kind and the number of days. */
data class DueLabel(val kind: DueKind, val days: Int)
