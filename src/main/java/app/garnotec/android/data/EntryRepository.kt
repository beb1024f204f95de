package app.garnotec.android.data

import app.garnotec.core.Entry
import app.garnotec.core.EntryKind
import app.garnotec.core.LedgerEntry
import app.garnotec.core.MoneyDirection
import app.garnotec.core.PostingResult
import app.garnotec.core.moneyEntry
import app.garnotec.core.ownerCapitalEntry
import app.garnotec.core.timestampNow
import app.garnotec.core.transferEntry
import app.garnotec.core.validateEntry
import app.garnotec.core.withdrawalEntry
import com.powersync.PowerSyncDatabase
import com.powersync.db.getLong
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import com.powersync.db.internal.PowerSyncTransaction
import java.time.DateTimeException
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// ISO year-month-day, resolved strictly so impossible dates are rejected.
private val strictDay: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE.withResolverStyle(ResolverStyle.STRICT)

/**
 * The live entry behind [entryId] if and only if its kind is one of [allowedKinds]; otherwise a refusal.
 */
internal suspend fun requireLiveEntry(
    transaction: PowerSyncTransaction,
    entryId: String,
    allowedKinds: List<String>,
): StoredEntryHead {
    // Soft-deleted rows are excluded, so a deleted entry is refused like a missing one.
    val head = transaction.getOptionalAsync(
        "SELECT book_id, kind FROM entries WHERE id = ? AND deleted_at IS NULL",
        listOf(entryId),
    ) { StoredEntryHead(it.getString("book_id"), it.getString("kind")) }
    require(head != null) { "entry $entryId is not a live entry" }
    // Both refusals throw IllegalArgumentException; the kind message names the stored kind.
    require(head.kind in allowedKinds) {
        "entry $entryId of kind ${head.kind} cannot be changed this way"
    }
    return head
}

/**
 * Whether [text] is a date that exists on the calendar, not merely one shaped like YYYY-MM-DD.
 */
fun isRealDay(text: String): Boolean = try {
    // 2023-02-30 throws here instead of being adjusted, giving false.
    LocalDate.parse(text, strictDay)
    true
} catch (_: DateTimeException) {
    false
}

/**
 * Posts journal entries through PowerSync, built by the shared domain core.
 *
 * Every posting is validated in-process (`validateEntry`) before it is written,
 * so a malformed entry fails loud at the call site instead of reaching the
 * database. Ids are client-generated UUIDs; the caller supplies calendar day,
 * currency and any user-entered note.
 */
class EntryRepository(private val database: PowerSyncDatabase) {

    // ---- Money posting: a journal entry tied to a category ----

    /** Post an income or expense for [amountMinor] (> 0) in [currency].
     *  [note] is user-entered; blank is no note. Returns the new entry id.
     *
     *  [categoryId] MUST be a live category of [bookId]; checked here before
     *  anything is written. */
    suspend fun saveMoneyEntry(
        bookId: String,
        direction: MoneyDirection,
        amountMinor: Long,
        currency: String,
        categoryId: String,
        occurredOn: String,
        note: String? = null,
        moneyAccount: String = "cash",
    ): String {
        // Input checks run before any database read, so bad arguments fail without a query.
        require(amountMinor > 0) { "amount must be positive: $amountMinor" }
        require(isRealDay(occurredOn)) { "occurredOn must be a real yyyy-MM-dd day: $occurredOn" }
        // Filtering on both book_id and deleted_at rejects a category from another book as well as
        // a deleted one. Only the presence of a row matters; its value is never read.
        val categoryRow = database.getOptional(
            "SELECT 1 AS found FROM categories WHERE id = ? AND book_id = ? AND deleted_at IS NULL",
            parameters = listOf(categoryId, bookId),
        ) { it.getLong("found") }
        require(categoryRow != null) {
            "category $categoryId is not a live category of book $bookId"
        }
        // The id is generated only after the category check passes.
        val entryId = UUID.randomUUID().toString()
        val built = moneyEntry(entryId, direction, amountMinor, currency, categoryId, moneyAccount)
        // amountMinor and currency travel alongside the built entry because insert writes them to
        // their own columns next to lines_json.
        return insert(bookId, built, amountMinor, currency, categoryId, occurredOn, note)
    }

    // ---- Owner postings: no category. Withdrawals and owner capital belong
    //      to shop books only; transfers are allowed in any book. ----

    /** Owner takes [amountMinor] (> 0) out of the business. Shop books only. */
    suspend fun saveWithdrawal(
        bookId: String,
        amountMinor: Long,
        currency: String,
        place: String,
        occurredOn: String,
        note: String? = null,
    ): String = saveShopOnlyPosting(bookId, amountMinor, currency, occurredOn, note) { id ->
        withdrawalEntry(id, amountMinor, currency, place)
    }

    /** Owner adds [amountMinor] (> 0) of capital to the business. Shop books
     *  only. */
    suspend fun saveOwnerCapital(
        bookId: String,
        amountMinor: Long,
        currency: String,
        place: String,
        occurredOn: String,
        note: String? = null,
    ): String = saveShopOnlyPosting(bookId, amountMinor, currency, occurredOn, note) { id ->
        ownerCapitalEntry(id, amountMinor, currency, place)
    }

    // ---- Transfer: move money between two places (cancels out, not income) ----

    /** Move [amountMinor] (> 0) between two places — one balanced entry, no
     *  category. */
    suspend fun saveTransfer(
        bookId: String,
        amountMinor: Long,
        currency: String,
        from: String,
        to: String,
        occurredOn: String,
        note: String? = null,
    ): String = saveOwnerPosting(bookId, amountMinor, currency, occurredOn, note) { id ->
        transferEntry(id, amountMinor, currency, from, to)
    }

    /** Shared guard for the shop-only owner postings: they resolve the book's
     *  type BEFORE doing any other work, then hand off to
     *  [saveOwnerPosting] (which checks occurredOn). */
    private suspend fun saveShopOnlyPosting(
        bookId: String,
        amountMinor: Long,
        currency: String,
        occurredOn: String,
        note: String?,
        build: (String) -> PostingResult,
    ): String {
        // This lookup runs before the date check in saveOwnerPosting. When both the book and
        // occurredOn are wrong, the book error is the one reported.
        val bookType = database.getOptional(
            "SELECT type FROM books WHERE id = ? AND deleted_at IS NULL",
            parameters = listOf(bookId),
        ) { it.getString("type") }
        // A missing or soft-deleted book yields null here and fails the same way a non-shop book
        // does.
        require(bookType == BookType.SHOP.raw) {
            "withdrawals and owner capital belong to a shop book: $bookId"
        }
        return saveOwnerPosting(bookId, amountMinor, currency, occurredOn, note, build)
    }

    /** Shared entry point for the owner/category-less postings. Applies the
     *  same calendar guard as [saveMoneyEntry]; categoryId is always "" for
     *  these kinds. */
    private suspend fun saveOwnerPosting(
        bookId: String,
        amountMinor: Long,
        currency: String,
        occurredOn: String,
        note: String?,
        build: (String) -> PostingResult,
    ): String {
        // The date is checked before an id is generated or the posting is built.
        require(isRealDay(occurredOn)) { "occurredOn must be a real yyyy-MM-dd day: $occurredOn" }
        val entryId = UUID.randomUUID().toString()
        // entryOrThrow unwraps the builder's result, so a rejected posting throws here. That
        // happens before insert runs validateEntry and before anything is written.
        val entry = build(entryId).entryOrThrow()
        // Every category-less posting stores this same category_id value, so categoryUsage counts
        // all transfers, withdrawals and owner-capital entries of a book together under one key.
        return insert(bookId, entry, amountMinor, currency, "", occurredOn, note)
    }

    private suspend fun insert(
        bookId: String,
        entry: Entry,
        amountMinor: Long,
        currency: String,
        categoryId: String,
        occurredOn: String,
        note: String?,
    ): String {
        // Core validation, reported before the write.
        validateEntry(entry)?.let { throw IllegalArgumentException("invalid entry: $it") }

        // One timestamp fills both created_at and updated_at, so a new row starts with the two
        // equal.
        val createdAt = timestampNow()
        val device = deviceId(database)
        // The note is trimmed and an empty result becomes null. For example, "  rent " is stored
        // as "rent" and "   " as NULL. entryNotes filters on note IS NOT NULL, so blank notes
        // never appear there.
        val cleanNote = note?.trim()?.ifEmpty { null }
        // The twelve placeholders match the twelve parameters by position. Adding a column means
        // changing both lists together.
        database.execute(
            """INSERT INTO entries (id, book_id, kind, occurred_on, currency, amount_minor, category_id, lines_json, note,
    created_at, updated_at, device_id)
VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
            parameters = listOf(
                entry.id, bookId, entry.kind, occurredOn, currency, amountMinor, categoryId,
                linesToJson(entry.lines), cleanNote, createdAt, createdAt, device,
            ),
        )
        // This is the id that was handed to the builder. The caller can use it later to edit,
        // delete or restore the entry.
        return entry.id
    }

    // ---- Edit / delete / restore: every write goes through writeChecked,
    //      never a bare UPDATE of a ledger row. ----

    /** Overwrite a money entry's amount, category, or day (amend in place).
     *  Builds the replacement the same way [saveMoneyEntry] does. */
    suspend fun updateMoneyEntry(
        entryId: String,
        direction: MoneyDirection,
        amountMinor: Long,
        currency: String,
        categoryId: String,
        occurredOn: String,
        note: String?,
        moneyAccount: String,
    ) {
        // Same argument checks as saveMoneyEntry, done before the entry lookup.
        require(amountMinor > 0) { "amount must be positive: $amountMinor" }
        requireRealDay("occurredOn", occurredOn)
        // The book id comes from the stored row, not from the caller. An unknown or soft-deleted
        // entry throws here, before any write.
        val bookId = database.getOptional(
            "SELECT book_id FROM entries WHERE id = ? AND deleted_at IS NULL",
            parameters = listOf(entryId),
        ) { it.getString("book_id") }
            ?: throw IllegalArgumentException("entry $entryId is not a live entry")

        // Rebuilding with the existing entryId keeps the replacement on the same id as the row it
        // overwrites.
        val entry = moneyEntry(entryId, direction, amountMinor, currency, categoryId, moneyAccount)
        val device = deviceId(database)
        database.writeChecked(
            UpdateMoneyEntryTransaction(
                entryId = entryId,
                bookId = bookId,
                categoryId = categoryId,
                direction = direction,
                entry = entry,
                occurredOn = occurredOn,
                currency = currency,
                amountMinor = amountMinor,
                note = note,
                device = device,
            ),
        )
    }

    /** Overwrite a transfer's amount, either account, or day — same
     *  delegation. */
    suspend fun updateTransfer(
        entryId: String,
        amountMinor: Long,
        currency: String,
        from: String,
        to: String,
        occurredOn: String,
        note: String?,
    ) {
        requireRealDay("occurredOn", occurredOn)
        // A rejected transfer throws here, before the device id is read and before any write.
        val entry = transferEntry(entryId, amountMinor, currency, from, to).entryOrThrow()
        val device = deviceId(database)
        database.writeChecked(
            updateTransferBlock(
                entryId = entryId,
                entry = entry,
                occurredOn = occurredOn,
                currency = currency,
                amountMinor = amountMinor,
                note = note,
                device = device,
            ),
        )
    }

    /** Overwrite an owner withdrawal or capital entry. */
    suspend fun updateOwnerEntry(
        entryId: String,
        amountMinor: Long,
        currency: String,
        place: String,
        occurredOn: String,
        note: String?,
    ) {
        requireRealDay("occurredOn", occurredOn)
        val device = deviceId(database)
        database.writeChecked(
            UpdateOwnerEntryTransaction(
                entryId = entryId,
                amountMinor = amountMinor,
                currency = currency,
                place = place,
                occurredOn = occurredOn,
                note = note,
                device = device,
            ),
        )
    }

    /** Soft-delete [entryId]. */
    suspend fun softDelete(entryId: String) {
        val device = deviceId(database)
        database.writeChecked(SoftDeleteEntryTransaction(entryId, device))
    }

    /** Clear deleted_at so the read-models see the entry again. The kinds
     *  that may be restored are every [EntryKind] except the cheque-made
     *  kinds, so a cheque-made entry can never be restored from the app. */
    suspend fun restore(entryId: String) {
        val device = deviceId(database)
        // A kind added to EntryKind becomes restorable unless it is also listed in
        // CHEQUE_MADE_KINDS. For example, with five kinds of which two are cheque-made,
        // RestoreEntryTransaction gets the other three raw names.
        val restorable = EntryKind.entries.map { it.raw } - CHEQUE_MADE_KINDS
        database.writeChecked(RestoreEntryTransaction(entryId, restorable, device))
    }

    /** Every live entry in a book, newest first, with its note, person and —
     *  for a cheque's cleared/reversed postings — the owning cheque's id, plus
     *  the time of its latest edit, for the activity list. */
    fun activity(bookId: String): Flow<List<ActivityEntry>> = database.watch(
        """SELECT e.id, e.occurred_on, e.kind, e.lines_json, e.note, e.person_id,
    (SELECT p.name FROM people p WHERE p.id = e.person_id) AS person_name,
    COALESCE((SELECT p.deleted_at IS NOT NULL FROM people p WHERE p.id = e.person_id), 0) AS is_person_deleted,
    CASE WHEN e.kind IN ('cheque_cleared', 'cheque_reversed') THEN (
        SELECT c.id FROM cheques c
        WHERE c.deleted_at IS NULL AND e.id IN (c.cleared_entry_id, c.reversed_entry_id) LIMIT 1) END AS cheque_id,
    (SELECT max(h.created_at) FROM entry_history h WHERE h.entry_id = e.id AND h.change = 'edited') AS edited_at
FROM entries e
WHERE e.book_id = ? AND e.deleted_at IS NULL
ORDER BY e.occurred_on DESC, e.created_at DESC, e.id DESC""",
        // ORDER BY id DESC is the deterministic tiebreak for equal
        // created_at: ids are random UUIDs, so without it the order of such
        // entries would be arbitrary.
        parameters = listOf(bookId),
    ) { row ->
        ActivityEntry(
            entry = LedgerEntry(
                id = row.getString("id"),
                occurredOn = row.getString("occurred_on"),
                kind = row.getString("kind"),
                lines = parseLines(row.getString("lines_json")),
                deleted = false,
            ),
            note = row.getStringOptional("note"),
            personId = row.getStringOptional("person_id"),
            personName = row.getStringOptional("person_name"),
            isPersonDeleted = row.getLong("is_person_deleted") == 1L,
            chequeId = row.getStringOptional("cheque_id"),
            editedAt = row.getStringOptional("edited_at"),
        )
    }

    /** Every live entry in a book as a shared-core [LedgerEntry], newest
     *  first. */
    fun ledgerEntries(bookId: String): Flow<List<LedgerEntry>> =
        database.watch(
            """SELECT id, occurred_on, kind, lines_json FROM entries
WHERE book_id = ? AND deleted_at IS NULL
ORDER BY occurred_on DESC, created_at DESC, id DESC""",
            parameters = listOf(bookId),
        ) { row ->
            LedgerEntry(
                id = row.getString("id"),
                occurredOn = row.getString("occurred_on"),
                kind = row.getString("kind"),
                lines = parseLines(row.getString("lines_json")),
                deleted = false,
            )
        }

    /** Live entries' notes keyed by id. Reads the column the ledger queries
     *  skip. */
    fun entryNotes(bookId: String): Flow<Map<String, String>> = database.watch(
        "SELECT id, note FROM entries WHERE book_id = ? AND deleted_at IS NULL AND note IS NOT NULL",
        parameters = listOf(bookId),
    ) { row -> row.getString("id") to row.getString("note") }.map { it.toMap() }

    /** Live-entry usage count per category id for a book. */
    suspend fun categoryUsage(bookId: String): Map<String, Int> =
        database.getAll(
            "SELECT category_id, count(*) AS uses FROM entries WHERE book_id = ? AND deleted_at IS NULL GROUP BY category_id",
            parameters = listOf(bookId),
        ) { row -> row.getString("category_id") to row.getLong("uses").toInt() }.toMap()
}
