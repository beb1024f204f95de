/*
 * Restores one soft-deleted entry as a transaction callback by passing its id, the kinds allowed
 * back, and the device to restoreEntry.
 */
package app.garnotec.android.data

import com.powersync.db.internal.PowerSyncTransaction

/** Restores a soft-deleted entry inside a suspending transaction. */
internal class RestoreEntryTransaction(
        private val entryId: String,
        private val restorableKinds: List<String>,
        private val device: String,
) : suspend (PowerSyncTransaction) -> Unit {
    override suspend fun invoke(transaction: PowerSyncTransaction) {
        transaction.restoreEntry(entryId, restorableKinds, device)
    }
}
