package app.garnotec.android.data

import app.garnotec.core.ChequeAction
import app.garnotec.core.ChequeDirection
import app.garnotec.core.ComingUp
import app.garnotec.core.timestampNow
import com.brilefen.BrileFenDatabase
import com.brilefen.db.getLong
import com.brilefen.db.getString
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Every write that can change a due day, status or reminder reconciles reminders afterwards.
 */
class ChequeRepository(
    private val database: BrileFenDatabase,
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
        remindDaysBefore: Int = 3,
        note: String? = null,
    ): String {
        // Zero is rejected along with negative amounts.
        require(amountMinor > 0) { "amount must be positive: $amountMinor" }
        requireRealDay("dueOn", dueOn)
        requireValidDetails(bank, number, note, remindDaysBefore)
        // The person is checked for every mode before the mode-specific checks, so a RecordedEntry
        // is only ever matched against a live person.
        requireLivePerson(database, bookId, personId)
        // The three modes, checked where the FKs cannot: a category must be live
        // AND on the cheque's own side (a give-side cheque must not claim "Income"); the
        // recorded-entry mode must name a live entry of THIS person.
        when (about) {
            is ChequeAbout.Category ->
                requireLiveCategory(database, bookId, about.categoryId, direction.categorySide())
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
        val deviceId = database.deviceId()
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
        database.writeChecked(chequeEditBlock(
            chequeId, categoryId, currency, amountMinor, dueOn, bank, number, remindDaysBefore, note,
        ))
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
        val deviceId = database.deviceId()
        database.writeChecked(chequeDeleteBlock(chequeId, withDebt, deviceId))
        reconcileQuietly(reminders)
    }

    /** Advances the cheque lifecycle by [action] in one checked write. */
    suspend fun transition(chequeId: String, action: ChequeAction, today: String) {
        // today is checked as a real day before it reaches the write.
        requireRealDay("today", today)
        val deviceId = database.deviceId()
        database.writeChecked(chequeTransitionBlock(chequeId, action, today, deviceId))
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
    ): Flow<ComingUp> = cheques(bookId).map { all ->
        computeComingUp(all, today, base, ratesPerUSD)
    }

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
        require(trimmedNumber.length <= 20) { "a cheque number is at most 20 characters" }
        require(trimmedNumber.all { it in '0'..'9' }) { "a cheque number is ASCII digits only" }
        // A null bank or note counts as length 0, and the limit applies to the trimmed text.
        require((bank?.trim()?.length ?: 0) <= 60) { "a bank name is at most 60 characters" }
        require((note?.trim()?.length ?: 0) <= 200) { "a note is at most 200 characters" }
        require(remindDaysBefore in REMINDER_DAY_CHOICES) {
            "remindDaysBefore must be one of $REMINDER_DAY_CHOICES: $remindDaysBefore"
        }
    }
}
