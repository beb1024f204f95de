/*
 * Rebuilds an owner withdrawal or capital entry from new values and rewrites its stored row, all
 * inside one transaction. The live-entry check returns the stored head. Its kind chooses which
 * core builder makes the entry, and its book id carries into the new row unchanged.
 */
package app.garnotec.android.data

import app.garnotec.core.EntryKind
import app.garnotec.core.ownerCapitalEntry
import app.garnotec.core.withdrawalEntry
import com.powersync.db.internal.PowerSyncTransaction

/** Rewrites a live OWNER_WITHDRAWAL / OWNER_CAPITAL entry (amount / currency /
 * place) inside a suspending transaction, keeping its kind and book. */
internal class UpdateOwnerEntryTransaction(
        private val entryId: String,
        private val amountMinor: Long,
        private val currency: String,
        private val place: String,
        private val occurredOn: String,
        private val note: String?,
        private val device: String,
) : suspend (PowerSyncTransaction) -> Unit {
    override suspend fun invoke(transaction: PowerSyncTransaction) {
        val head =
                requireLiveEntry(
                transaction,
                entryId,
                listOf(EntryKind.OWNER_WITHDRAWAL.raw, EntryKind.OWNER_CAPITAL.raw),
        )
        // The stored kind, not a caller argument, picks the builder. OWNER_WITHDRAWAL goes to
        // withdrawalEntry, and the other accepted kind goes to ownerCapitalEntry.
        val result =
                if (head.kind == EntryKind.OWNER_WITHDRAWAL.raw) {
                    withdrawalEntry(entryId, amountMinor, currency, place)
                } else {
                    ownerCapitalEntry(entryId, amountMinor, currency, place)
                }
        // Person and due date are written as null. Date, currency, amount and note come from the
        // caller.
        val row =
                EntryRow(
                entry = result.entryOrThrow(),
                bookId = head.bookId,
                dueOn = null,
                occurredOn = occurredOn,
                personId = null,
                currency = currency,
                amountMinor = amountMinor,
                // Owner entries are written with an empty category.
                categoryId = "",
                note = note,
        )
        rewriteEntry(transaction, row, device)
    }
}
