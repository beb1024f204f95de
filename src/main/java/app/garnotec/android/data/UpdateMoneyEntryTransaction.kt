package app.garnotec.android.data

import app.garnotec.core.Entry
import app.garnotec.core.EntryKind
import app.garnotec.core.MoneyDirection
import com.powersync.db.getString
import com.powersync.db.internal.PowerSyncTransaction

/**
 * Rewrites a MONEY_IN / MONEY_OUT entry inside a suspending transaction, after
 * checking its category with [requireLiveCategory].
 */
internal class UpdateMoneyEntryTransaction(
        private val entryId: String,
        private val bookId: String,
        private val categoryId: String,
        private val direction: MoneyDirection,
        private val entry: Entry,
        private val occurredOn: String,
        private val currency: String,
        private val amountMinor: Long,
        private val note: String?,
        private val device: String,
) : suspend (PowerSyncTransaction) -> Unit {
    override suspend fun invoke(transaction: PowerSyncTransaction) {
        // Only MONEY_IN and MONEY_OUT entries pass; other kinds are rejected before anything is
        // read or written.
        requireLiveEntry(
                transaction,
                entryId,
                listOf(EntryKind.MONEY_IN.raw, EntryKind.MONEY_OUT.raw),
        )
        // The entry's current category, read inside the transaction.
        val currentCategoryId =
                transaction.getAsync(
                "SELECT category_id FROM entries WHERE id = ?",
                listOf(entryId),
        ) { it.getString("category_id") }
        // Both the stored category and the requested one reach requireLiveCategory, along with the
        // direction.
        transaction.requireLiveCategory(bookId, categoryId, direction.raw, currentCategoryId)
        // Person and due date are written as null, and the caller's date, currency, amount,
        // category and note replace the stored values.
        val row =
                EntryRow(entry, bookId, null, occurredOn, null, currency, amountMinor, categoryId, note)
        rewriteEntry(transaction, row, device)
    }
}
