package app.garnotec.android.ui.home

import app.garnotec.core.EntryLine
import app.garnotec.core.LedgerEntry

// One row of the Latest card: an entry line tagged for display,
// together with the entry it belongs to.
internal class LatestItem(
    val entry: LedgerEntry,
    val line: EntryLine,
    val type: LatestType,
)
