package app.garnotec.android.ui.debts

import app.garnotec.android.data.Category

/**
 * One row of a history list.
 *
 * [entryId] / [chequeId] identify the entry or cheque behind the row; null when there is none.
 */
data class HistoryRow(
    val titleKey: String,
    val titleArg: Category?,
    val day: String,
    val savedAt: String,
    val note: String?,
    val currency: String,
    val amountMinor: Long,
    val sign: HistorySign,
    val entryId: String?,
    val chequeId: String?
)
