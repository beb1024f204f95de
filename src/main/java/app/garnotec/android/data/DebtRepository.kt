package app.garnotec.android.data

import app.garnotec.core.EntryKind
import app.garnotec.core.EntryLine
import app.garnotec.core.PersonDebt
import com.powersync.PowerSyncDatabase
import com.powersync.db.getLong
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import com.powersync.db.internal.PowerSyncTransaction
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Raw values of the entry kinds that make up a person's debt ledger. */
val PERSON_DEBT_KINDS = listOf(
    EntryKind.DEBT_GIVEN, EntryKind.DEBT_RECEIVED,
    EntryKind.CREDIT_SALE, EntryKind.CREDIT_PURCHASE,
    EntryKind.DEBT_REPAID_IN, EntryKind.DEBT_REPAID_OUT,
).map { it.raw }

/** @throws IllegalArgumentException when [dueOn] falls before [occurredOn]. */
fun requireDueNotBeforeEntry(occurredOn: String, dueOn: String?) {
    if (dueOn == null) return
    requireRealDay("dueOn", dueOn)
    // Days compare as strings, so this holds only for fixed-width, most-significant-first day
    // strings; a due day equal to the entry day passes.
    require(dueOn >= occurredOn) { "dueOn $dueOn is before the entry date $occurredOn" }
}

/** The money account a set of ledger lines posts to, or null for plain credit. */
fun List<EntryLine>.moneyAccountOf(): String? =
    firstOrNull { it.account == "cash" || it.account == "bank" }?.account

/**
 * The edit may switch a debt between its cash and credit flavours but never changes its side;
 * repayment kinds pass through unchanged.
 */
private fun kindAfterEdit(kind: EntryKind, moneyAccount: String?): EntryKind =
    when (kind) {
        EntryKind.DEBT_GIVEN, EntryKind.CREDIT_SALE ->
            if (moneyAccount != null) EntryKind.DEBT_GIVEN else EntryKind.CREDIT_SALE
        EntryKind.DEBT_RECEIVED, EntryKind.CREDIT_PURCHASE ->
            if (moneyAccount != null) EntryKind.DEBT_RECEIVED else EntryKind.CREDIT_PURCHASE
        else -> kind
    }

/** Rewrite one live person-debt entry (or a repayment), validating it first. */
suspend fun PowerSyncTransaction.rewriteDebtEntry(
    entryId: String,
    amountMinor: Long,
    currency: String,
    occurredOn: String,
    moneyAccount: String?,
    categoryId: String?,
    dueOn: String?,
    note: String?,
    device: String,
) {
    // One read for the old row's book, kind, party and category.
    val old = getOptionalAsync(
        "SELECT book_id, kind, person_id, category_id FROM entries " +
            "WHERE id = ? AND deleted_at IS NULL",
        listOf(entryId),
    ) { StoredDebt(it.getString("book_id"), it.getString("kind"), it.getStringOptional("person_id"), it.getString("category_id")) }
        ?: throw IllegalArgumentException("entry $entryId is not a live entry")
    val (bookId, oldKindRaw, personId, oldCategoryId) = old
    // Throws NoSuchElementException if the stored kind matches no EntryKind.
    val oldKind = EntryKind.entries.first { it.raw == oldKindRaw }
    // The debt keeps its side; whether a money account is given picks the
    // cash or the credit flavour.
    val kind = kindAfterEdit(oldKind, moneyAccount)
    // Entries with no person, and cheque entries, cannot be edited here.
    if (personId == null || kind == EntryKind.CHEQUE_CLEARED || kind == EntryKind.CHEQUE_REVERSED) {
        throw IllegalArgumentException("entry $entryId is not a debt or repayment")
    }
    // A new category is checked against the book and the entry's direction.
    if (categoryId != null) {
        // Given and credit-sale debts take money_in categories; every other kind, repayments
        // included, takes money_out.
        val direction = if (kind == EntryKind.DEBT_GIVEN || kind == EntryKind.CREDIT_SALE) "money_in" else "money_out"
        requireLiveCategory(bookId, categoryId, direction, oldCategoryId)
    }
    val entry = buildPersonEntry(entryId, kind, personId, amountMinor, currency, moneyAccount, categoryId)
    // A null category is stored as an empty string.
    rewriteEntry(this, EntryRow(entry, bookId, personId, occurredOn, dueOn, currency, amountMinor, categoryId ?: "", note), device)
}

/**
 * Records, edits, deletes and restores the debts and repayments between the book and a person,
 * and watches the rows that make up each person's balance.
 */
class DebtRepository(private val database: PowerSyncDatabase) {

    /**
     * Record a debt with a person on the given day; [kind] must be one of the four debt kinds and
     * says which way it runs. A category, if given, must be live and match the direction: giving a
     * debt or selling on credit takes a money-in category, the other two a money-out one. Returns
     * the new entry's id.
     */
    suspend fun recordDebt(
        bookId: String,
        personId: String,
        kind: EntryKind,
        amountMinor: Long,
        currency: String,
        occurredOn: String,
        moneyAccount: String? = null,
        categoryId: String? = null,
        dueOn: String? = null,
        note: String? = null,
    ): String {
        // Repayment kinds are refused here so they go through recordRepayment, which demands a
        // money account and takes no category or due date.
        require(
            kind in setOf(EntryKind.DEBT_GIVEN, EntryKind.DEBT_RECEIVED, EntryKind.CREDIT_SALE, EntryKind.CREDIT_PURCHASE),
        ) { "not a debt kind: ${kind.raw}" }
        return record(
            bookId,
            personId,
            kind,
            amountMinor,
            currency,
            occurredOn,
            moneyAccount,
            categoryId,
            dueOn,
            note,
        )
    }

    /**
     * Record a repayment — debt coming back the other way. [kind] decides what it does to the pair
     * balance and must be one of the two repayment kinds. Returns the new entry's id.
     */
    suspend fun recordRepayment(
        bookId: String,
        personId: String,
        kind: EntryKind,
        amountMinor: Long,
        currency: String,
        moneyAccount: String,
        occurredOn: String,
        note: String? = null,
    ): String {
        // Only the two repayment kinds pass. Category and due date are always null for them.
        require(kind == EntryKind.DEBT_REPAID_IN || kind == EntryKind.DEBT_REPAID_OUT) { "not a repayment kind: ${kind.raw}" }
        return record(
            bookId,
            personId,
            kind,
            amountMinor,
            currency,
            occurredOn,
            moneyAccount,
            categoryId = null,
            dueOn = null,
            note,
        )
    }

    /**
     * Replace a debt or repayment's fields in place — also how its account and category change —
     * in one checked write.
     */
    suspend fun edit(
        entryId: String,
        amountMinor: Long,
        currency: String,
        occurredOn: String,
        moneyAccount: String? = null,
        categoryId: String? = null,
        dueOn: String? = null,
        note: String? = null,
    ) {
        // The same day and due-date rules as when recording apply, checked before the write opens.
        requireRealDay("occurredOn", occurredOn)
        requireDueNotBeforeEntry(occurredOn, dueOn)
        val device = deviceId(database)
        database.writeChecked { tx ->
            tx.rewriteDebtEntry(
                entryId,
                amountMinor,
                currency,
                occurredOn,
                moneyAccount,
                categoryId,
                dueOn,
                note,
                device,
            )
        }
    }

    /** Soft-delete a debt or repayment; any other entry is refused. */
    suspend fun delete(entryId: String) {
        val device = deviceId(database)
        database.writeChecked { tx ->
            val kind =
                tx.getOptionalAsync(
                    "SELECT kind FROM entries WHERE id = ? AND person_id IS NOT NULL AND deleted_at IS NULL",
                    listOf(entryId),
                ) { it.getString("kind") }
            // A missing, already deleted or person-less entry reads as a null kind and is refused
            // here as well. The throw ends the write before anything is changed.
            require(kind in PERSON_DEBT_KINDS) { "entry $entryId is not a debt or repayment" }
            softDeleteEntry(tx, entryId, device)
        }
    }

    /** Undo the deletion of a debt or repayment. */
    suspend fun restore(entryId: String) {
        val device = deviceId(database)
        // Only entries whose kind is in PERSON_DEBT_KINDS are restored through this repository.
        database.writeChecked { tx -> tx.restoreEntry(entryId, PERSON_DEBT_KINDS, device) }
    }

    /** All live person debt and repayment rows of the book, folded into each person's debts. */
    fun personDebts(bookId: String): Flow<List<PersonDebt>> =
        database
            .watch(
                "SELECT id, occurred_on, kind, lines_json, due_on FROM entries " +
                    "WHERE book_id = ? AND person_id IS NOT NULL AND deleted_at IS NULL ORDER BY occurred_on, created_at, id",
                listOf(bookId),
            ) { it.toDebtLedgerRow() }
            .map { rows -> rows.toPersonDebts() }

    /** One person's live entries, newest first. */
    fun personEntries(
        bookId: String,
        personId: String,
    ): Flow<List<PersonEntry>> =
        database
            .watch(
                """
SELECT id, kind, occurred_on, currency, amount_minor, category_id, lines_json, due_on, note, created_at
FROM entries WHERE book_id = ? AND person_id = ? AND deleted_at IS NULL
ORDER BY occurred_on DESC, created_at DESC
                """.trimIndent(),
                listOf(bookId, personId),
            ) { c ->
                PersonEntry(
                    id = c.getString("id"),
                    kind = c.getString("kind"),
                    occurredOn = c.getString("occurred_on"),
                    currency = c.getString("currency"),
                    amountMinor = c.getLong("amount_minor"),
                    categoryId = c.getString("category_id"),
                    moneyAccount = parseLines(c.getString("lines_json")).moneyAccountOf(),
                    dueOn = c.getStringOptional("due_on"),
                    note = c.getStringOptional("note"),
                    createdAt = c.getString("created_at"),
                )
            }

    /**
     * The most recently created live debt in the book, for the form's defaults; null when the book
     * has none. An empty category reads as no category.
     */
    suspend fun lastDebtChoice(bookId: String): LastDebtChoice? =
        database.getOptional(
            "SELECT kind, category_id, lines_json FROM entries\n" +
                "WHERE book_id = ? AND deleted_at IS NULL AND kind IN ('debt_given', 'debt_received', 'credit_sale', 'credit_purchase')\n" +
                "ORDER BY created_at DESC LIMIT 1",
            listOf(bookId),
        ) {
            // The kind is kept as its raw stored string, not as an EntryKind.
            LastDebtChoice(
                kind = it.getString("kind"),
                categoryId = it.getString("category_id").ifEmpty { null },
                moneyAccount = parseLines(it.getString("lines_json")).moneyAccountOf(),
            )
        }

    private suspend fun record(
        bookId: String,
        personId: String,
        kind: EntryKind,
        amountMinor: Long,
        currency: String,
        occurredOn: String,
        moneyAccount: String?,
        categoryId: String?,
        dueOn: String?,
        note: String?,
    ): String {
        // Day and due-date checks run before any database work, so bad input fails without a read
        // or a write.
        requireRealDay("occurredOn", occurredOn)
        requireDueNotBeforeEntry(occurredOn, dueOn)
        // The person and category checks are separate reads made before the write transaction
        // opens.
        database.requireLivePerson(bookId, personId)
        if (categoryId != null) {
            // Giving a debt or selling on credit takes a money-in category, while receiving a debt
            // or buying on credit takes a money-out one. Only recordDebt reaches this line with a
            // category, since recordRepayment always passes null.
            val direction = if (kind == EntryKind.DEBT_GIVEN || kind == EntryKind.CREDIT_SALE) "money_in" else "money_out"
            database.requireLiveCategory(bookId, categoryId, direction)
        }
        // The id is made here, before the write, so it can be returned as the new entry's id.
        val id = UUID.randomUUID().toString()
        val entry =
            buildPersonEntry(id, kind, personId, amountMinor, currency, moneyAccount, categoryId)
        val row =
            EntryRow(entry, bookId, personId, occurredOn, dueOn, currency, amountMinor, categoryId.orEmpty(), note)
        val device = deviceId(database)
        // The insert runs inside one checked write, whose result is the id made above.
        return database.writeChecked { tx -> tx.insertEntry(row, device) }
    }
}
