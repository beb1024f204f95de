package app.garnotec.android.data

import app.garnotec.core.LedgerEntry

/** One debt-ledger row: the entry plus its due date, if any. */
data class DebtLedgerRow(
    val entry: LedgerEntry,
    val dueOn: String?,
)
