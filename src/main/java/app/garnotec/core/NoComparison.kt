package app.garnotec.core

/** No meaningful comparison (no previous month, or no previous spend). */
data object NoComparison : SpendingProgress
