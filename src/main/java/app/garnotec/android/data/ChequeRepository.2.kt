package app.garnotec.android.data

import app.garnotec.core.ChequeDirection
import app.garnotec.core.Entry
import app.garnotec.core.timestampNow
import com.brilefen.db.SqlCursor
import com.brilefen.db.getLong
import com.brilefen.db.getString
import com.brilefen.db.getStringOptional
import com.brilefen.db.internal.BrileFenTransaction

/**
 * The column list must keep every column that toChequeRecord reads, or the cursor lookup fails.
 * There is no WHERE clause, so callers append their own filter.
 */
private const val CHEQUE_SELECT =
    "\n    SELECT id, person_id, direction, currency, amount_minor, due_on, bank, number, " +
        "status, debt_entry_id, cleared_entry_id,\n        reversed_entry_id, remind_days_before, note, " +
        "status_on, created_at, category_id, owns_debt_entry, updated_at FROM cheques"

private const val MAX_BANK_LENGTH = 60
private const val MAX_NUMBER_LENGTH = 20
internal const val MAX_NOTE_LENGTH = 200
internal const val DEFAULT_REMIND_DAYS_BEFORE = 3

// Lead times, in days before the due date, that a cheque reminder can be set to.
internal val REMINDER_DAY_CHOICES = setOf(0, 1, 3, 7)

/**
 * owns_debt_entry is stored as an integer flag, and only the value 1 counts as owning.
 */
internal fun SqlCursor.toChequeRecord(): ChequeRecord =
    ChequeRecord(
        id = getString("id"),
        personId = getString("person_id"),
        direction = getString("direction"),
        currency = getString("currency"),
        amountMinor = getLong("amount_minor"),
        dueOn = getString("due_on"),
        bank = getStringOptional("bank"),
        number = getStringOptional("number"),
        status = getString("status"),
        debtEntryId = getStringOptional("debt_entry_id"),
        clearedEntryId = getStringOptional("cleared_entry_id"),
        reversedEntryId = getStringOptional("reversed_entry_id"),
        remindDaysBefore = getLong("remind_days_before").toInt(),
        note = getStringOptional("note"),
        statusOn = getStringOptional("status_on"),
        createdAt = getString("created_at"),
        categoryId = getStringOptional("category_id"),
        ownsDebtEntry = getLong("owns_debt_entry") == 1L,
        updatedAt = getString("updated_at"),
    )

/** Resolves a live cheque inside a transaction, failing loudly when it does not exist. */
internal suspend fun BrileFenTransaction.liveCheque(
    chequeId: String,
): ChequeRecord =
    getOptionalAsync(
        "$CHEQUE_SELECT WHERE id = ? AND deleted_at IS NULL",
        listOf(chequeId),
    ) { it.toChequeRecord() }
        ?: error("cheque $chequeId does not exist")

/** Reads a live entry's lines, or null when the entry does not exist. */
internal suspend fun BrileFenTransaction.liveEntry(
    entryId: String,
): Entry? =
    getOptionalAsync(
        "SELECT kind, lines_json FROM entries WHERE id = ? AND deleted_at IS NULL",
        listOf(entryId),
    ) {
        Entry(
            id = entryId,
            kind = it.getString("kind"),
            lines = parseLines(it.getString("lines_json")),
        )
    }

/** Inserts a cheque-generated entry — debt, clearance, or reversal — into the cheque's book, carrying the cheque's person, currency, amount and category. */
internal suspend fun BrileFenTransaction.insertChequeEntry(
    cheque: ChequeRecord,
    entry: Entry,
    occurredOn: String,
    device: String,
): String {
    // book_id is not part of ChequeRecord, so it is read here. There is no deleted_at filter, so a
    // soft-deleted cheque still yields its book.
    val bookId =
        getAsync("SELECT book_id FROM cheques WHERE id = ?", listOf(cheque.id)) { it.getString("book_id") }
    // A null category is stored as an empty string, and releaseOwnedDebt only treats an entry with
    // a non-empty category as owned debt, so such an entry is never soft-deleted on release.
    return insertEntry(
        this,
        EntryRow(
            entry = entry,
            bookId = bookId,
            personId = cheque.personId,
            occurredOn = occurredOn,
            note = null,
            currency = cheque.currency,
            amountMinor = cheque.amountMinor,
            categoryId = cheque.categoryId ?: "",
            requestId = null,
        ),
        device,
    )
}

/** Whether another live cheque still points at an entry as its debt entry. */
internal suspend fun BrileFenTransaction.isReferencedByOtherCheque(
    entryId: String,
    chequeId: String,
): Boolean =
    getOptionalAsync(
        "SELECT 1 AS found FROM cheques WHERE debt_entry_id = ? AND id <> ? AND deleted_at IS NULL",
        listOf(entryId, chequeId),
    ) { it.getLong("found") } != null

/** Releases the debt entry a cleared cheque owns. The entry is soft-deleted and its category kept on the cheque, unless it no longer matches the cheque or another live
 * cheque still references it; in every case the cheque stops owning it. A cheque that is not cleared or owns no debt entry is left untouched. */
internal suspend fun BrileFenTransaction.releaseOwnedDebt(
    cheque: ChequeRecord,
    device: String,
) {
    val debtEntryId = cheque.debtEntryId
    // Status is matched against the exact string "cleared". Any other status, a cleared flag, or a
    // missing debt id returns without writing anything.
    if (cheque.status != "cleared" || !cheque.ownsDebtEntry || debtEntryId == null) return
    // Only a live credit entry that still matches the cheque's amount and currency counts as the owned debt.
    val owned =
        getOptionalAsync(
            "SELECT category_id FROM entries WHERE id = ? AND deleted_at IS NULL AND kind IN ('credit_sale', 'credit_purchase')\n" +
                "    AND category_id <> '' AND amount_minor = ? AND currency = ?",
            listOf(debtEntryId, cheque.amountMinor, cheque.currency),
        ) { it.getString("category_id") }
    // This is checked even when there is no owned entry. It only matters when a matching entry
    // exists.
    val shared = isReferencedByOtherCheque(debtEntryId, cheque.id)
    val now = timestampNow()
    when {
        // No matching live entry is left; only give up ownership.
        owned == null -> executeAsync("UPDATE cheques SET owns_debt_entry = 0, updated_at = ? WHERE id = ?", listOf(now, cheque.id))
        // Another cheque still holds the entry; give up ownership but leave the entry in place.
        shared -> executeAsync("UPDATE cheques SET owns_debt_entry = 0, updated_at = ? WHERE id = ?", listOf(now, cheque.id))
        // Delete the owned entry and keep its category on the cheque.
        else -> {
            // The category is read before the entry is soft-deleted and then copied onto the
            // cheque, so the cheque keeps it after debt_entry_id is cleared.
            softDeleteEntry(this, debtEntryId, device = device)
            executeAsync(
                "UPDATE cheques SET category_id = ?, debt_entry_id = NULL, owns_debt_entry = 0, updated_at = ? WHERE id = ?",
                listOf(owned, now, cheque.id),
            )
        }
    }
}

/** Maps a cheque direction to the side of its category: received is money in, anything else money out. */
internal fun ChequeDirection.categorySide(): String =
    when (this) {
        // Only RECEIVED counts as money in. Every other direction maps to money_out.
        ChequeDirection.RECEIVED -> "money_in"
        else -> "money_out"
    }
