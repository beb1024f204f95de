package app.garnotec.android.data

import app.garnotec.core.Entry
import app.garnotec.core.EntryKind
import app.garnotec.core.EntryLine
import app.garnotec.core.LedgerEntry
import app.garnotec.core.PersonDebt
import app.garnotec.core.Posted
import app.garnotec.core.PostingResult
import app.garnotec.core.Rejected
import app.garnotec.core.debtEntry
import app.garnotec.core.personDebts
import app.garnotec.core.repaymentEntry
import app.garnotec.core.timestampNow
import app.garnotec.core.validateEntry

import com.powersync.PowerSyncDatabase
import com.powersync.db.SqlCursor
import com.powersync.db.getLong
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import com.powersync.db.internal.PowerSyncTransaction

import java.util.UUID

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * These columns are exactly the ones toDebtLedgerRow reads. The caller adds any WHERE and ORDER
 * clauses.
 */
const val DEBT_LEDGER_SELECT =
    "SELECT id, occurred_on, kind, lines_json, due_on FROM entries"

/** Oldest-first ledger order. */
const val LEDGER_ORDER = "ORDER BY occurred_on, created_at, id"

/**
 * A category of the book on the given side that is live, or is the one the edit keeps
 * (the fourth bind slot).
 */
private const val OFFERED_OR_KEPT_CATEGORY =
    "SELECT 1 AS found FROM categories\n" +
        "    WHERE id = ? AND book_id = ? AND direction = ? AND (deleted_at IS NULL OR id = ?)"

/** The entry kinds a cheque makes once it is settled. */
val CHEQUE_MADE_KINDS: List<String> = listOf(
    EntryKind.CHEQUE_CLEARED.raw, EntryKind.CHEQUE_REVERSED.raw,
)

/** A draft entry's lines as `[{"account","currency","minor"}]` json. */
fun linesToJson(lines: List<EntryLine>): String = JsonArray(
    lines.map { line ->
        JsonObject(
            mapOf(
                "account" to JsonPrimitive(line.account),
                "currency" to JsonPrimitive(line.currency),
                "minor" to JsonPrimitive(line.minor),
            )
        )
    }
).toString()

fun parseLines(linesJson: String): List<EntryLine> =
    Json.parseToJsonElement(linesJson).jsonArray.map { row ->
        val line = row.jsonObject
        // A missing key makes getValue throw. A non-numeric "minor" makes `long` throw, which
        // fails the whole parse.
        EntryLine(
            account = line.getValue("account").jsonPrimitive.content,
            currency = line.getValue("currency").jsonPrimitive.content,
            minor = line.getValue("minor").jsonPrimitive.long,
        )
    }

/**
 * A rejection becomes an IllegalArgumentException, which writeChecked surfaces from any depth of
 * its cause chain.
 */
fun PostingResult.entryOrThrow(): Entry = when (this) {
    is Posted -> entry
    is Rejected -> throw IllegalArgumentException("posting rejected: ${error.raw}")
}

/**
 * Null stays null. For example, "  " becomes null and " rent " becomes "rent", so the stored note
 * is trimmed.
 */
fun String?.blankToNull(): String? =
    this?.trim()?.ifEmpty { null }


// --- Write sequences ---------------------------------------------------------------------
//
// One transaction per change: the entry_history row is written before the destructive step,
// while the before-image is still readable from the entries table.

/** New rows are inserted, never overwritten. */
@Throws(IllegalArgumentException::class)
suspend fun PowerSyncTransaction.insertEntry(row: EntryRow, device: String): String {
    // created_at and updated_at share one timestamp on a new row.
    val now = timestampNow()
    // Validation runs before the INSERT, so an invalid entry writes no row.
    validateEntry(row.entry)?.let { throw IllegalArgumentException("invalid entry: $it") }
    executeAsync(
        "INSERT INTO entries (id, book_id, kind, occurred_on, currency, amount_minor, category_id, lines_json, note,\n" +
            "    person_id, due_on, created_at, updated_at, device_id)\n" +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        listOf(
            row.entry.id, row.bookId, row.entry.kind, row.occurredOn, row.currency,
            row.amountMinor, row.categoryId, linesToJson(row.entry.lines), row.note.blankToNull(),
            row.personId, row.dueOn, now, now, device,
        ),
    )
    return row.entry.id
}

/** The before-image into the change record (one INSERT...SELECT inside the caller's transaction). */
suspend fun PowerSyncTransaction.archiveEntry(entryId: String, change: EntryChange, device: String) {
    // If no entries row has this id, the INSERT...SELECT copies nothing and writes no history row.
    executeAsync(
        "INSERT INTO entry_history (id, entry_id, book_id, change, kind, occurred_on, currency, amount_minor, category_id,\n" +
            "    lines_json, note, person_id, due_on, entry_updated_at, created_at, device_id)\n" +
            "SELECT ?, id, book_id, ?, kind, occurred_on, currency, amount_minor, category_id,\n" +
            "    lines_json, note, person_id, due_on, updated_at, ?, ?\n" +
            "FROM entries WHERE id = ?",
        listOf(UUID.randomUUID().toString(), change.stored, timestampNow(), device, entryId),
    )
}

/** A correction: the old row archived into the change record, then updated in place, same tx. */
@Throws(IllegalArgumentException::class)
suspend fun rewriteEntry(transaction: PowerSyncTransaction, row: EntryRow, device: String) {
    validateEntry(row.entry)?.let { throw IllegalArgumentException("invalid entry: $it") }
    // The history row must be written before the UPDATE, while the entries row still holds the old
    // values. Swapping the two would record the new values as the before-image.
    transaction.archiveEntry(row.entry.id, EntryChange.EDITED, device)
    transaction.executeAsync(
        "UPDATE entries SET kind = ?, occurred_on = ?, currency = ?, amount_minor = ?, category_id = ?, lines_json = ?, note = ?,\n" +
            "    due_on = ?, updated_at = ?\n" +
            "WHERE id = ? AND deleted_at IS NULL",
        listOf(
            row.entry.kind, row.occurredOn, row.currency, row.amountMinor, row.categoryId,
            linesToJson(row.entry.lines), row.note.blankToNull(), row.dueOn, timestampNow(), row.entry.id,
        ),
    )
}

/** SOFT delete - archived into the change record, stamped so every view hides it. */
suspend fun softDeleteEntry(transaction: PowerSyncTransaction, entryId: String, device: String) {
    // A LIVE row or nothing: stamping a missing id writes nothing, and a dead row must
    // not get a second change record.
    val live = transaction.getOptionalAsync(
        "SELECT 1 AS found FROM entries WHERE id = ? AND deleted_at IS NULL",
        listOf(entryId),
    ) { it.getLong("found") }
    // A missing id or an already-deleted row returns with nothing written, so repeated deletes
    // never add extra change records.
    if (live == null) return
    // The row is archived before the stamp, so the history holds the live row as it was just
    // before deletion.
    transaction.archiveEntry(entryId, EntryChange.DELETED, device)
    val now = timestampNow()
    transaction.executeAsync(
        "UPDATE entries SET deleted_at = ?, updated_at = ? WHERE id = ? AND deleted_at IS NULL",
        listOf(now, now, entryId),
    )
}

/**
 * Undo: stamps a deleted row live again. [allowedKinds] names the row kinds the caller
 * may restore; a row that is not deleted, or of any other kind, is refused.
 */
@Throws(IllegalArgumentException::class)
suspend fun PowerSyncTransaction.restoreEntry(entryId: String, allowedKinds: List<String>, device: String) {
    // Only a stamped row matches. A live row or an unknown id throws here, before any write.
    val deletedKind = getOptionalAsync(
        "SELECT kind FROM entries WHERE id = ? AND deleted_at IS NOT NULL",
        listOf(entryId),
    ) { it.getString("kind") }
        ?: throw IllegalArgumentException("entry $entryId is not a deleted entry")
    // The kind is checked before anything is archived, so a refused restore leaves no change
    // record.
    require(deletedKind in allowedKinds) { "entry $entryId of kind $deletedKind cannot be restored here" }
    archiveEntry(entryId, EntryChange.RESTORED, device)
    // No deleted_at guard is needed, because the row was confirmed deleted earlier in the same
    // transaction.
    executeAsync(
        "UPDATE entries SET deleted_at = NULL, updated_at = ? WHERE id = ?",
        listOf(timestampNow(), entryId),
    )
}

fun SqlCursor.toDebtLedgerRow(): DebtLedgerRow = DebtLedgerRow(
    entry = LedgerEntry(
        id = getString("id"),
        occurredOn = getString("occurred_on"),
        kind = getString("kind"),
        lines = parseLines(getString("lines_json")),
        deleted = false,
    ),
    dueOn = getStringOptional("due_on"),
)

fun List<DebtLedgerRow>.toPersonDebts(): List<PersonDebt> {
    val entries = map { it.entry }
    // Entries with no due_on are left out of the map. If an id appears twice, toMap keeps the last
    // one.
    val dueOn = mapNotNull { row -> row.dueOn?.let { row.entry.id to it } }.toMap()
    return personDebts(entries, dueOn)
}

/** Builds a person's debt or repayment entry; a rejected posting throws. */
fun buildPersonEntry(
    id: String,
    kind: EntryKind,
    personId: String,
    amountMinor: Long,
    currency: String,
    moneyAccount: String?,
    categoryId: String?,
): Entry = when (kind) {
    EntryKind.DEBT_REPAID_IN, EntryKind.DEBT_REPAID_OUT -> {
        // Repayments require a money account. Debt entries pass moneyAccount through as given,
        // null included.
        val account = requireNotNull(moneyAccount) { "a repayment needs a money place" }
        repaymentEntry(
            id = id,
            kind = kind,
            personId = personId,
            amountMinor = amountMinor,
            currency = currency,
            moneyAccount = account,
        ).entryOrThrow()
    }
    else -> debtEntry(
        id = id,
        kind = kind,
        personId = personId,
        amountMinor = amountMinor,
        currency = currency,
        moneyAccount = moneyAccount,
        categoryId = categoryId,
    ).entryOrThrow()
}

/** Throws unless [day] is a real yyyy-MM-dd day; [label] names the value in the message. */
fun requireRealDay(label: String, day: String) {
    require(isRealDay(day)) { "$label must be a real yyyy-MM-dd day: $day" }
}

/** Throws unless [personId] is a live person of [bookId]. */
@Throws(IllegalArgumentException::class)
suspend fun PowerSyncDatabase.requireLivePerson(bookId: String, personId: String) {
    val live = getOptional(
        "SELECT 1 AS found FROM people WHERE id = ? AND book_id = ? AND deleted_at IS NULL",
        listOf(personId, bookId),
    ) { it.getLong("found") }
    require(live != null) { "person $personId is not a live person of book $bookId" }
}

/**
 * A category the book offers on [side], or the one the edit path keeps ([keeping]) even if
 * it was retired. Any other retired or wrong-direction category is refused.
 */
@Throws(IllegalArgumentException::class)
suspend fun PowerSyncTransaction.requireLiveCategory(
    bookId: String,
    categoryId: String,
    side: String,
    keeping: String? = null,
) {
    // When keeping is null, `id = NULL` is never true in SQL, so only a live category of this book
    // and side passes. A retired category passes only when it is the kept one.
    val live = getOptionalAsync(OFFERED_OR_KEPT_CATEGORY, listOf(categoryId, bookId, side, keeping)) {
        it.getLong("found")
    }
    require(live != null) { "category $categoryId is not an offered $side category of book $bookId" }
}

/** The same category guard, run on the database outside a transaction. */
@Throws(IllegalArgumentException::class)
suspend fun PowerSyncDatabase.requireLiveCategory(
    bookId: String,
    categoryId: String,
    side: String,
    keeping: String? = null,
) {
    val live = getOptional(OFFERED_OR_KEPT_CATEGORY, listOf(categoryId, bookId, side, keeping)) {
        it.getLong("found")
    }
    require(live != null) { "category $categoryId is not an offered $side category of book $bookId" }
}

/** Runs [block] in a write transaction; on failure, rethrows the first argument or state
 * failure found in the exception's cause chain, or the exception itself if there is none. */
@Throws(Exception::class)
suspend fun <R> PowerSyncDatabase.writeChecked(block: suspend (PowerSyncTransaction) -> R): R = try {
    writeTransactionAsync(block)
} catch (t: Exception) {
    // The original failure may arrive wrapped; search the whole cause chain, starting at the top.
    generateSequence<Throwable>(t) { it.cause }
        .firstOrNull { it is IllegalArgumentException || it is IllegalStateException }
        ?.let { throw it }
    // When no argument or state failure is in the chain, the exception is rethrown as caught.
    throw t
}
