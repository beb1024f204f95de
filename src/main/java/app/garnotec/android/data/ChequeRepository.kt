package app.garnotec.android.data

import app.garnotec.core.ChequeAction
import app.garnotec.core.ChequeDirection
import app.garnotec.core.ComingUp
import app.garnotec.core.Entry
import app.garnotec.core.timestampNow
import com.powersync.PowerSyncDatabase
import com.powersync.db.SqlCursor
import com.powersync.db.getLong
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import com.powersync.db.internal.PowerSyncTransaction
import java.util.UUID
import kotlinx.coroutines.flow.Flow

/**
 * Every write that can change a due day, status or reminder reconciles reminders afterwards.
 */
class ChequeRepository(
    private val database: PowerSyncDatabase,
    private val reminders: ReminderScheduler,
) {
    suspend fun create(
        bookId: String,
        personId: String,
        direction: ChequeDirection,
        currency: String,
        amountMinor: Long,
        dueOn: String,
        about: ChequeAbout,
        bank: String? = null,
        number: String? = null,
        remindDaysBefore: Int = DEFAULT_REMIND_DAYS_BEFORE,
        note: String? = null,
    ): String {
        // Zero is rejected along with negative amounts.
        require(amountMinor > 0) { "amount must be positive: $amountMinor" }
        requireRealDay("dueOn", dueOn)
        requireValidDetails(bank, number, note, remindDaysBefore)
        // The person is checked for every mode before the mode-specific checks, so a RecordedEntry
        // is only ever matched against a live person.
        database.requireLivePerson(bookId, personId)
        // The three modes, checked where the FKs cannot: a category must be live
        // AND on the cheque's own side (a give-side cheque must not claim "Income"); the
        // recorded-entry mode must name a live entry of THIS person.
        when (about) {
            is ChequeAbout.Category ->
                database.requireLiveCategory(bookId, about.categoryId, direction.categorySide())
            is ChequeAbout.RecordedEntry -> requireLiveEntryOfPerson(bookId, personId, about.entryId)
            ChequeAbout.ExistingDebt -> Unit
        }
        // A category-only cheque carries NO debt_entry_id. Intent rides the cheque row;
        // nothing is written to `entries` here.
        val categoryId = (about as? ChequeAbout.Category)?.categoryId
        // At most one of categoryId and debtEntryId is non-null; an ExistingDebt cheque stores
        // both as null.
        val debtEntryId = (about as? ChequeAbout.RecordedEntry)?.entryId
        // The id is made on the device, so it can be returned without reading the row back.
        val id = UUID.randomUUID().toString()
        // One timestamp fills both created_at and updated_at, so a new row starts with them equal.
        val now = timestampNow()
        val deviceId = deviceId(database)
        database.execute(
            """INSERT INTO cheques (id, book_id, person_id, direction, currency, amount_minor, due_on, bank, number, status,
    debt_entry_id, category_id, remind_days_before, note, created_at, updated_at, device_id)
VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 'waiting', ?, ?, ?, ?, ?, ?, ?)""",
            listOf(
                id, bookId, personId, direction.raw, currency, amountMinor, dueOn,
                bank.blankToNull(), number.blankToNull(), debtEntryId, categoryId,
                remindDaysBefore, note.blankToNull(), now, now, deviceId,
            ),
        )
        // Reconciling runs after the insert so the scheduler sees the new row.
        reconcileQuietly(reminders)
        return id
    }

    /**
     * Edits a cheque's money, due day, details, reminder and category in one checked write.
     * Participant and direction are not editable here.
     */
    suspend fun edit(
        chequeId: String,
        currency: String,
        amountMinor: Long,
        dueOn: String,
        bank: String?,
        number: String?,
        remindDaysBefore: Int,
        note: String?,
        categoryId: String?,
    ) {
        require(amountMinor > 0) { "amount must be positive: $amountMinor" }
        requireRealDay("dueOn", dueOn)
        requireValidDetails(bank, number, note, remindDaysBefore)
        database.writeChecked { tx -> editChequeInTransaction(
            tx, chequeId, categoryId, currency, amountMinor, dueOn, bank, number, remindDaysBefore, note,
        ) }
        reconcileQuietly(reminders)
    }

    /** Updates bank, number, and note of a live cheque. */
    suspend fun editDetails(chequeId: String, bank: String?, number: String?, note: String?) {
        // The 3 is passed only so the shared reminder check passes; this update never touches
        // remind_days_before, and it does not reconcile reminders.
        requireValidDetails(bank, number, note, 3)
        database.execute(
            "UPDATE cheques SET bank = ?, number = ?, note = ?, updated_at = ? WHERE id = ? AND deleted_at IS NULL",
            listOf(bank.blankToNull(), number.blankToNull(), note.blankToNull(), timestampNow(), chequeId),
        )
    }

    /** Deletes the cheque in one checked write; [withDebt] is passed on to that write. */
    suspend fun delete(chequeId: String, withDebt: Boolean) {
        val deviceId = deviceId(database)
        database.writeChecked { tx -> deleteChequeInTransaction(tx, chequeId, withDebt, deviceId) }
        reconcileQuietly(reminders)
    }

    /** Advances the cheque lifecycle by [action] in one checked write. */
    suspend fun transition(chequeId: String, action: ChequeAction, today: String) {
        // today is checked as a real day before it reaches the write.
        requireRealDay("today", today)
        val deviceId = deviceId(database)
        database.writeChecked { tx -> runChequeTransition(tx, chequeId, action, today, deviceId) }
        reconcileQuietly(reminders)
    }

    /**
     * A soft-deleted cheque is returned as null, the same as a missing one.
     */
    suspend fun find(chequeId: String): ChequeRecord? = database.getOptional(
        """
    SELECT id, person_id, direction, currency, amount_minor, due_on, bank, number, status, debt_entry_id, cleared_entry_id,
        reversed_entry_id, remind_days_before, note, status_on, created_at, category_id, owns_debt_entry, updated_at FROM cheques WHERE id = ? AND deleted_at IS NULL""",
        listOf(chequeId),
    ) { row -> row.toChequeRecord() }

    /**
     * Cheques due on the same day are ordered by creation time.
     */
    fun cheques(bookId: String): Flow<List<ChequeRecord>> = database.watch(
        """
    SELECT id, person_id, direction, currency, amount_minor, due_on, bank, number, status, debt_entry_id, cleared_entry_id,
        reversed_entry_id, remind_days_before, note, status_on, created_at, category_id, owns_debt_entry, updated_at FROM cheques WHERE book_id = ? AND deleted_at IS NULL ORDER BY due_on, created_at""",
        listOf(bookId),
    ) { row -> row.toChequeRecord() }

    /** The same rows as [cheques], narrowed to one person at the query. */
    fun personCheques(bookId: String, personId: String): Flow<List<ChequeRecord>> =
        database.watch(
            """
    SELECT id, person_id, direction, currency, amount_minor, due_on, bank, number, status, debt_entry_id, cleared_entry_id,
        reversed_entry_id, remind_days_before, note, status_on, created_at, category_id, owns_debt_entry, updated_at FROM cheques WHERE book_id = ? AND person_id = ? AND deleted_at IS NULL ORDER BY due_on, created_at""",
            listOf(bookId, personId),
        ) { row -> row.toChequeRecord() }

    /**
     * Maps the book's cheques to the "coming up" figure for [today], in [base] through
     * [ratesPerUSD].
     */
    fun comingUp(
        bookId: String,
        today: String,
        base: String,
        ratesPerUSD: Map<String, String>,
    ): Flow<ComingUp> = ChequeComingUpFlow(cheques(bookId), today, base, ratesPerUSD)

    /** The distinct bank names the book's live cheques already use. */
    fun bankNames(bookId: String): Flow<List<String>> = database.watch(
        "SELECT DISTINCT bank FROM cheques WHERE book_id = ? AND bank IS NOT NULL AND deleted_at IS NULL ORDER BY bank",
        listOf(bookId),
    ) { row -> row.getString("bank") }

    private suspend fun requireLiveEntryOfPerson(
        bookId: String,
        personId: String,
        entryId: String,
    ) {
        val found = database.getOptional(
            "SELECT 1 AS found FROM entries WHERE id = ? AND book_id = ? AND person_id = ? AND deleted_at IS NULL",
            listOf(entryId, bookId, personId),
        ) { row -> row.getLong("found") }
        // getOptional yields null when no row matches, so a deleted entry, or one in another book
        // or of another person, is rejected here.
        require(found != null) { "entry $entryId is not a live entry of person $personId" }
    }

    /** Checks the free-text details (trimmed) and the reminder choice. */
    private fun requireValidDetails(bank: String?, number: String?, note: String?, remindDaysBefore: Int) {
        // A null number is treated as empty, and an empty number passes both checks because all()
        // on an empty string is true. The trimmed text is measured, so " 00123 " counts as 5
        // digits, while "12-3" is rejected.
        val trimmedNumber = number?.trim() ?: ""
        require(trimmedNumber.length <= MAX_NUMBER_LENGTH) { "a cheque number is at most 20 characters" }
        require(trimmedNumber.all { it in '0'..'9' }) { "a cheque number is ASCII digits only" }
        // A null bank or note counts as length 0, and the limit applies to the trimmed text.
        require((bank?.trim()?.length ?: 0) <= MAX_BANK_LENGTH) { "a bank name is at most 60 characters" }
        require((note?.trim()?.length ?: 0) <= MAX_NOTE_LENGTH) { "a note is at most 200 characters" }
        require(remindDaysBefore in REMINDER_DAY_CHOICES) {
            "remindDaysBefore must be one of $REMINDER_DAY_CHOICES: $remindDaysBefore"
        }
    }
}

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
internal suspend fun PowerSyncTransaction.liveCheque(
    chequeId: String,
): ChequeRecord =
    getOptionalAsync(
        "$CHEQUE_SELECT WHERE id = ? AND deleted_at IS NULL",
        listOf(chequeId),
    ) { it.toChequeRecord() }
        ?: error("cheque $chequeId does not exist")

/** Reads a live entry's lines, or null when the entry does not exist. */
internal suspend fun PowerSyncTransaction.liveEntry(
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

/** Inserts a cheque-generated entry — clearance or reversal — into the cheque's book, carrying the cheque's person, currency, amount and category. */
internal suspend fun PowerSyncTransaction.insertChequeEntry(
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
        EntryRow(
            entry = entry,
            bookId = bookId,
            personId = cheque.personId,
            occurredOn = occurredOn,
            note = null,
            currency = cheque.currency,
            amountMinor = cheque.amountMinor,
            categoryId = cheque.categoryId ?: "",
            dueOn = null,
        ),
        device,
    )
}

/** Whether another live cheque still points at an entry as its debt entry. */
internal suspend fun PowerSyncTransaction.isReferencedByOtherCheque(
    entryId: String,
    chequeId: String,
): Boolean =
    getOptionalAsync(
        "SELECT 1 AS found FROM cheques WHERE debt_entry_id = ? AND id <> ? AND deleted_at IS NULL",
        listOf(entryId, chequeId),
    ) { it.getLong("found") } != null

/** Releases the debt entry a cleared cheque owns. The entry is soft-deleted and its category kept on the cheque, unless it no longer matches the cheque or another live
 * cheque still references it; in every case the cheque stops owning it. A cheque that is not cleared or owns no debt entry is left untouched. */
internal suspend fun PowerSyncTransaction.releaseOwnedDebt(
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
