package app.garnotec.android.ui.debts

import app.garnotec.android.data.Category
import app.garnotec.android.data.ChequeRecord
import app.garnotec.android.data.PersonEntry
import app.garnotec.core.Balance
import app.garnotec.core.ConversionResult
import app.garnotec.core.PersonDebt
import app.garnotec.core.baseCurrencyTotal
import java.time.Instant
import java.time.ZoneId
import kotlin.comparisons.compareBy
import kotlin.comparisons.compareByDescending
import kotlin.comparisons.thenByDescending
import kotlin.math.abs

/**
 * Pure mapping from ledger rows to rendered sections.
 *
 * Kept off the UI so each section's mapping gets checked directly. The screen
 * has one job: draw what this returns.
 */

/** One person's balance blocks. */
fun personBlocks(debts: List<PersonDebt>, personId: String, base: String): List<PersonDebt> =
    debts.filter { it.personId == personId }.sortedWith(
        // The base-currency block first, then the rest by currency code.
        compareBy({ it.currency != base }, { it.currency }),
    )

/** The detail parts shown under a balance row. */
fun rowDetail(debt: PersonDebt, waiting: List<ChequeRecord>, today: String): List<DetailPart> {
    // A zero balance counts as not received, so it matches written cheques.
    val received = debt.netMinor > 0
    val theirs = waiting.filter {
        it.personId == debt.personId && it.direction == (if (received) "received" else "written") &&
            it.currency == debt.currency
    }
    return buildList {
        add(DetailPart.Since(debt.since))
        when {
            // Waiting cheques take the place of any due date. The due or overdue part shows only
            // when none match.
            theirs.size == 1 -> add(DetailPart.OneCheque(theirs.single().dueOn))
            // dueOn strings are compared as text. This orders them by date only while they share
            // one fixed-width format.
            theirs.size > 1 -> add(DetailPart.SeveralCheques(theirs.size, theirs.minOf { it.dueOn }))
            else -> {
                val nextDue = debt.nextDue
                if (nextDue != null) {
                    // On the due day itself the debt is due, not overdue.
                    add(if (nextDue < today) DetailPart.Overdue(nextDue) else DetailPart.Due(nextDue))
                } else if (debt.netMinor < 0) {
                    // A debt I owe with no due date says so; one owed to me gets only the Since part.
                    add(DetailPart.NoDue)
                }
            }
        }
    }
}

/**
 * `null` when a rate cannot be found, and the strip is hidden rather than
 * guessed at. A total that could silently mix currencies is worse than no total.
 */
fun sectionTotal(rows: List<PersonDebt>, base: String, ratesPerUsd: Map<String, String>): SectionTotal? {
    // Magnitudes are summed, so rows owed in opposite directions add up instead of cancelling.
    val sum = baseCurrencyTotal(base, ratesPerUsd, rows.map { Balance(it.currency, abs(it.netMinor)) })
    // Any row outside the base currency was converted, so the total is marked as an estimate.
    return (sum as? ConversionResult.Ok)?.let { SectionTotal(it.minor, isApproximate = rows.any { r -> r.currency != base }) }
}

/**
 * Everything that has touched this person, newest first - including what was
 * cleared, and whatever bounced.
 *
 * The cheque lifecycle is stored as flags on the row (`cleared_entry_id`,
 * `reversed_entry_id`, a marked status); the cheque's steps are derived from
 * those flags and merged into the ledger.
 */
fun historyRows(
    entries: List<PersonEntry>,
    cheques: List<ChequeRecord>,
    categoryById: Map<String, Category>,
    zone: ZoneId = ZoneId.systemDefault(),
): List<HistoryRow> {
    // An entry stops being a row of its own the moment a cheque has resolved
    // against it - the cheque's own steps show it instead.
    val resolved = cheques.flatMap { listOfNotNull(it.clearedEntryId, it.reversedEntryId) }.toSet()
    // Entries of unrecognized kinds are dropped by entryRow.
    val fromEntries = entries.filterNot { it.id in resolved }.mapNotNull { entry -> entryRow(entry, categoryById) }
    val fromCheques = cheques.flatMap { c -> chequeRows(c, entries, zone) }
    // Rows on the same day fall back to save time, newest first.
    return (fromEntries + fromCheques).sortedWith(compareByDescending<HistoryRow> { it.day }.thenByDescending { it.savedAt })
}

private fun entryRow(entry: PersonEntry, categoryById: Map<String, Category>): HistoryRow? {
    val bank = entry.moneyAccount == "bank"
    val category = categoryById[entry.categoryId]
    return when (entry.kind) {
        // Credit rows carry their category.
        "credit_sale" -> entryRowOf(entry, "debts.history.credit_sale", HistorySign.NONE, category)
        "credit_purchase" -> entryRowOf(entry, "debts.history.credit_purchase", HistorySign.NONE, category)
        "debt_received" -> entryRowOf(entry, "debts.history.received.${if (bank) "bank" else "cash"}", HistorySign.IN)
        "debt_given" -> entryRowOf(entry, "debts.history.given.${if (bank) "bank" else "cash"}", HistorySign.OUT)
        "debt_repaid_in" -> entryRowOf(entry, "debts.history.repaid_in.${if (bank) "bank" else "cash"}", HistorySign.IN)
        "debt_repaid_out" -> entryRowOf(entry, "debts.history.repaid_out.${if (bank) "bank" else "cash"}", HistorySign.OUT)
        else -> null
    }
}

private fun entryRowOf(
    entry: PersonEntry,
    labelKey: String,
    sign: HistorySign,
    category: Category? = null,
) = HistoryRow(labelKey, category, entry.occurredOn, entry.createdAt, entry.note, entry.currency, entry.amountMinor, sign, entry.id, null)

/** One cheque, one run of steps - traced off the flags, never invented. */
private fun chequeRows(cheque: ChequeRecord, entries: List<PersonEntry>, zone: ZoneId): List<HistoryRow> {
    val direction = if (cheque.direction == "received") "in" else "out"
    val heldKey = if (cheque.direction == "received") "cheques.history.received" else "cheques.history.written"
    // The held step's day is the creation instant taken as a local date in zone. Near midnight it
    // can differ from the UTC day.
    val heldOn = Instant.parse(cheque.createdAt).atZone(zone).toLocalDate().toString()
    fun row(labelKey: String, on: String, at: String, sign: HistorySign) =
        HistoryRow(labelKey, null, on, at, cheque.note, cheque.currency, cheque.amountMinor, sign, null, cheque.id)

    // The cleared step appears only when its entry is among entries. A dangling id adds nothing.
    val cleared = entries.firstOrNull { it.id == cheque.clearedEntryId }?.let {
        row("cheques.history.cleared.$direction", it.occurredOn, it.createdAt, if (direction == "in") HistorySign.IN else HistorySign.OUT)
    }
    val reversed = entries.firstOrNull { it.id == cheque.reversedEntryId }?.let {
        // A reversal undoes the cheque, so it takes the opposite sign.
        row("cheques.history.reversed.$direction", it.occurredOn, it.createdAt, if (direction == "in") HistorySign.OUT else HistorySign.IN)
    }
    // Once a reversal exists, its row stands for the bounce. A bounce without statusOn adds no
    // row.
    val bounced = if (cheque.status == "bounced" && cheque.reversedEntryId == null) {
        cheque.statusOn?.let { row("cheques.history.bounced.$direction", it, cheque.updatedAt, HistorySign.NONE) }
    } else {
        null
    }
    // Order here does not matter, because historyRows sorts all rows afterwards.
    return listOfNotNull(row(heldKey, heldOn, cheque.createdAt, HistorySign.NONE), cleared, reversed, bounced)
}
