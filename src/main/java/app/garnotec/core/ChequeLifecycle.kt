package app.garnotec.core

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Apply an action to a cheque's current status: the next status and its ledger posting, or `null`
 * for a pair that doesn't exist ([hasClearedEntry]: the cleared entry must still be linked).
 */
fun chequeTransition(status: String, action: ChequeAction, hasClearedEntry: Boolean): ChequeTransition? = when {
    status == "waiting" && action == ChequeAction.Clear -> ChequeTransition("cleared", ChequePosting.Cleared)
    status == "waiting" && action == ChequeAction.Bounce -> ChequeTransition("bounced", ChequePosting.None)
    status in listOf("cleared", "bounced") && action == ChequeAction.BackToWaiting -> ChequeTransition("waiting", ChequePosting.None)
    status == "cleared" && action == ChequeAction.BounceAfterClearing && hasClearedEntry -> ChequeTransition("bounced", ChequePosting.Reversed)
    else -> null
}

/** The Arabic grammatical-count form for Int counts. */
fun arabicCountForm(n: Int): CountForm = when {
    n < 1 -> CountForm.None
    n == 1 -> CountForm.One
    n == 2 -> CountForm.Two
    n <= 10 -> CountForm.Few
    else -> CountForm.Many
}

/**
 * The due chip's word-and-count for a due date vs today (both `YYYY-MM-DD`).
 * `null` when either date can't be parsed.
 */
fun dueLabel(dueOn: String, today: String): DueLabel? {
    val due = parseCalendarDate(dueOn) ?: return null
    val now = parseCalendarDate(today) ?: return null
    val days = ChronoUnit.DAYS.between(now, due).toInt()
    return when {
        days < 0 -> DueLabel(DueKind.OverdueDays, -days)
        days == 0 -> DueLabel(DueKind.Today, 0)
        days == 1 -> DueLabel(DueKind.Tomorrow, 1)
        else -> DueLabel(DueKind.InDays, days)
    }
}
