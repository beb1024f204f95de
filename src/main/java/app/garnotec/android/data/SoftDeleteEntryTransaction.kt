/*
 * Soft-deletes one entry as a transaction callback, checking first that it is live.
 */
package app.garnotec.android.data

import app.garnotec.core.EntryKind
import com.powersync.db.internal.PowerSyncTransaction

/** Soft-deletes a live entry inside a suspending transaction — see [softDeleteEntry]. */
internal class SoftDeleteEntryTransaction(private val entryId: String, private val device: String) :
        suspend (PowerSyncTransaction) -> Unit {
    override suspend fun invoke(transaction: PowerSyncTransaction) {
        // Every entry kind except those in CHEQUE_MADE_KINDS; list minus drops each matching
        // value.
        val kinds = EntryKind.entries.map { it.raw } - CHEQUE_MADE_KINDS
        // Runs before softDeleteEntry in the same transaction.
        requireLiveEntry(transaction, entryId, kinds)
        softDeleteEntry(transaction, entryId, device)
    }
}
