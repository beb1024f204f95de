package app.garnotec.android.data

import app.garnotec.core.Entry
import app.garnotec.core.EntryKind
import com.powersync.db.internal.PowerSyncTransaction

/** Rewrites a live transfer entry inside the given transaction. */
internal fun updateTransferBlock(
    entryId: String,
    entry: Entry,
    occurredOn: String,
    currency: String,
    amountMinor: Long,
    note: String?,
    device: String,
): suspend (PowerSyncTransaction) -> Unit = { tx ->
    val head = requireLiveEntry(tx, entryId, listOf(EntryKind.TRANSFER.raw))
    // Transfers carry no person, due date or category.
    val row = EntryRow(
            entry = entry,
            bookId = head.bookId,
            personId = null,
            occurredOn = occurredOn,
            dueOn = null,
            currency = currency,
            amountMinor = amountMinor,
            categoryId = "",
            note = note,
    )
    rewriteEntry(tx, row, device)
}
