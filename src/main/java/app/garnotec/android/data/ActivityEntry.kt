package app.garnotec.android.data

import app.garnotec.core.LedgerEntry

/** A ledger entry as shown in the activity list, with the person and cheque it belongs to, if any. */
data class ActivityEntry(
    val entry: LedgerEntry,
    val note: String?,
    val personId: String?,
    val personName: String?,
    val isPersonDeleted: Boolean,
    val chequeId: String?,
    val editedAt: String?,
) {
    /** Null when the person is deleted, otherwise [personId]. */
    val openablePersonId: String? get() = if (isPersonDeleted) null else personId
}
