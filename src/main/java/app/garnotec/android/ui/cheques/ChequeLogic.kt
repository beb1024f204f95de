package app.garnotec.android.ui.cheques

import app.garnotec.android.data.ChequeRecord
import app.garnotec.android.ui.debts.amountText
import app.garnotec.core.ChequeDirection
import app.garnotec.core.ComingUp
import app.garnotec.core.PersonDebt
import java.time.LocalDate

private const val HOME_ROW_LIMIT = 3

/** How far down "Later" reaches. */
const val WINDOW_DAYS = 30

/** The state a card draws — from status, then the day when it's still waiting. */
fun cardState(cheque: ChequeRecord, today: String): CardState =
    when {
        // Status is checked before the date, so a cleared or bounced cheque past its due day never
        // reads as overdue.
        cheque.status == "cleared" -> CardState.CLEARED
        cheque.status == "bounced" -> CardState.BOUNCED
        // Plain string comparison orders days correctly only while both sides use ISO yyyy-MM-dd.
        cheque.dueOn < today -> CardState.OVERDUE
        cheque.dueOn == today -> CardState.DUE_TODAY
        else -> CardState.WAITING
    }

/** Waiting cheques, nearest due first. */
fun waitingCards(cheques: List<ChequeRecord>): List<ChequeRecord> = cheques.filter { it.status == "waiting" }.sortedWith(compareBy({ it.dueOn }, { it.createdAt }))

/** The ones that came back, newest first. */
fun bouncedCards(cheques: List<ChequeRecord>): List<ChequeRecord> = cheques.filter { it.status == "bounced" }.sortedByDescending { it.statusOn ?: it.createdAt }

/** The ones that cleared, newest first. */
fun clearedCards(cheques: List<ChequeRecord>): List<ChequeRecord> = cheques.filter { it.status == "cleared" }.sortedByDescending { it.statusOn ?: it.createdAt }

/**
 * True once the cheque is linked to a debt entry or is no longer waiting.
 */
fun ChequeRecord.isAboutFixed(): Boolean = debtEntryId != null || status != "waiting"

/** Can this person's existing tab take this cheque, as things stand now. */
fun existingDebtFits(
    debts: List<PersonDebt>,
    personId: String?,
    currency: String,
    direction: ChequeDirection,
): Boolean {
    // Only the first tab matching person and currency counts, and no match means no fit.
    val debt = debts.firstOrNull { it.personId == personId && it.currency == currency } ?: return false
    return when {
        // A settled tab with a net of zero fits neither direction.
        direction == ChequeDirection.RECEIVED -> debt.netMinor > 0 // they owe me, so this adds
        else -> debt.netMinor < 0 // I owe them, so this adds too
    }
}

/** The form a cheque opens to, edited in place rather than retyped. */
fun editForm(cheque: ChequeRecord): ChequeForm =
    ChequeForm(
        direction = ChequeDirection.entries.first { it.raw == cheque.direction },
        personId = cheque.personId,
        amountText = amountText(cheque.amountMinor, cheque.currency),
        currency = cheque.currency,
        dueOn = cheque.dueOn,
        pickedAbout = cheque.categoryId?.let { About.Category(it) } ?: About.Existing,
        bank = cheque.bank ?: "",
        number = cheque.number ?: "",
        remindDaysBefore = cheque.remindDaysBefore,
        note = cheque.note ?: "",
    )

/**
 * The far future: past the [WINDOW_DAYS] window.
 */
fun laterCheques(
    cheques: List<ChequeRecord>,
    today: String,
    filter: ChequeFilter = ChequeFilter.ALL,
): List<ChequeRecord> {
    // today must be ISO yyyy-MM-dd or parse throws. A cheque due exactly 30 days out is not later,
    // because the filter is strictly past the horizon.
    val horizon = LocalDate.parse(today).plusDays(WINDOW_DAYS.toLong()).toString()
    return cheques
        .filter { it.status == "waiting" && it.dueOn > horizon && filter.accepts(it.direction) }
        .sortedWith(compareBy({ it.dueOn }, { it.createdAt }))
}

/** The comingUp query's list, filtered and resolved to full records. */
fun listedCheques(
    comingUp: ComingUp,
    byId: Map<String, ChequeRecord>,
    filter: ChequeFilter,
): List<ChequeRecord> =
    comingUp.items
        .mapNotNull { byId[it.cheque.id] }
        .filter { filter.accepts(it.direction) }
        .sortedWith(compareBy({ it.dueOn }, { it.createdAt }))

/**
 * At most three rows, in listedCheques order, with no direction filter.
 */
fun homeCheques(
    comingUp: ComingUp,
    byId: Map<String, ChequeRecord>,
): List<ChequeRecord> = listedCheques(comingUp, byId, ChequeFilter.ALL).take(HOME_ROW_LIMIT)
