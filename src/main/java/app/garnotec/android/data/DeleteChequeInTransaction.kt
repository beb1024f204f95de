/*
 * Soft-deletes a live cheque inside the caller's PowerSync transaction by stamping deleted_at and
 * updated_at, then soft-deleting its cleared and reversed entries and, only when withDebt is set,
 * its debt entry. A cleared cheque is refused before anything is written.
 */
package app.garnotec.android.data

import app.garnotec.core.timestampNow
import com.powersync.db.internal.PowerSyncTransaction

internal suspend fun deleteChequeInTransaction(
    transaction: PowerSyncTransaction,
    chequeId: String,
    withDebt: Boolean,
    device: String,
) {
    val record = transaction.liveCheque(chequeId)

    check(record.status != "cleared") { "a cleared cheque must go back to waiting before it is deleted" }

    val now = timestampNow()
    transaction.executeAsync(
        "UPDATE cheques SET deleted_at = ?, updated_at = ? WHERE id = ?",
        listOf(now, now, chequeId),
    )

    // Soft-delete whichever of the cleared and reversed entries exist.
    listOfNotNull(record.clearedEntryId, record.reversedEntryId).forEach { entryId ->
        softDeleteEntry(transaction, entryId, device)
    }

    val debtEntry = record.debtEntryId
    if (!withDebt || debtEntry == null) return

    // When another cheque still references the debt entry, check throws IllegalStateException and
    // the debt entry is not deleted.
    check(!transaction.isReferencedByOtherCheque(debtEntry, chequeId)) { "another cheque still belongs to this debt" }

    softDeleteEntry(transaction, debtEntry, device)
}
