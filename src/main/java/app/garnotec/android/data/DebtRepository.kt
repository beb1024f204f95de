package app.garnotec.android.data

import app.garnotec.core.EntryKind
import app.garnotec.core.EntryLine
import com.brilefen.db.getString
import com.brilefen.db.getStringOptional
import com.brilefen.db.internal.BrileFenTransaction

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
fun moneyAccountOf(lines: List<EntryLine>): String? =
    lines.firstOrNull { it.account == "cash" || it.account == "bank" }?.account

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
suspend fun BrileFenTransaction.rewriteDebtEntry(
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
        requireLiveCategory(this, bookId, categoryId, direction, oldCategoryId)
    }
    val entry = buildPersonEntry(entryId, kind, personId, amountMinor, currency, moneyAccount, categoryId)
    // A null category is stored as an empty string.
    rewriteEntry(this, EntryRow(entry, bookId, personId, occurredOn, dueOn, currency, amountMinor, categoryId ?: "", note), device)
}
