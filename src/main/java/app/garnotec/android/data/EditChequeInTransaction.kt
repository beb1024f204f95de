/*
 * Updates a waiting cheque's currency, amount, due date, bank, number, reminder and note within
 * the caller's PowerSync transaction and returns the value executeAsync gives for the UPDATE. A
 * category change applies only to a cheque with no debt entry, and it is validated against the
 * cheque's book and direction before the write.
 */
package app.garnotec.android.data

import app.garnotec.core.ChequeDirection
import app.garnotec.core.timestampNow
import com.powersync.db.getString
import com.powersync.db.internal.PowerSyncTransaction

internal suspend fun editChequeInTransaction(
    transaction: PowerSyncTransaction,
    chequeId: String,
    categoryId: String?,
    currency: String,
    amountMinor: Long,
    dueOn: String,
    bank: String?,
    number: String?,
    remindDaysBefore: Int,
    note: String?,
): Long {
    val record = transaction.liveCheque(chequeId)

    check(record.status == "waiting") { "only a waiting cheque can change its amount or date" }

    // A cheque tied to a debt keeps its current category; one without a debt takes the
    // requested category, which must be live on the cheque's side.
    val requestedCategoryId = if (record.debtEntryId != null) record.categoryId else categoryId

    if (requestedCategoryId != null && record.debtEntryId == null) {
        // first throws NoSuchElementException if the stored direction matches no ChequeDirection
        // raw value.
        val direction = ChequeDirection.entries.first { it.raw == record.direction }
        val bookId = transaction.getAsync<String>(
            "SELECT book_id FROM cheques WHERE id = ?", listOf(chequeId)
        ) { it.getString("book_id") }
        transaction.requireLiveCategory(bookId, requestedCategoryId, direction.categorySide(), record.categoryId)
    }

    // Blank bank, number and note values are stored as null through blankToNull, and updated_at is
    // set to the current timestamp.
    return transaction.executeAsync(
        """UPDATE cheques SET currency = ?, amount_minor = ?, due_on = ?, bank = ?, number = ?, remind_days_before = ?,
    note = ?, category_id = ?, updated_at = ?
WHERE id = ?""",
        listOf(
            currency, amountMinor, dueOn, bank.blankToNull(), number.blankToNull(),
            remindDaysBefore, note.blankToNull(), requestedCategoryId, timestampNow(), chequeId,
        ),
    )
}
