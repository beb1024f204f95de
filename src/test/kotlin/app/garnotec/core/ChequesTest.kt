/*
 * Checks the cheque rules: the entry booked when a cheque clears and its reversal, the allowed
 * status moves, the coming-up summary of waiting cheques, due-day labels and Arabic count forms.
 * The helpers cleared and cheque build a 700-dollar clearing for person p and cheque rows with a
 * chosen status.
 */
package app.garnotec.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ChequesTest {
    private fun cleared(direction: ChequeDirection, category: String? = null) =
        chequeClearedEntry("c", direction, "p", 700, "USD", category)

    private fun cheque(id: String, direction: String, currency: String, minor: Long, dueOn: String, status: String = "waiting") =
        Cheque(id, "p", direction, currency, minor, dueOn, status)

    @Test
    fun clearingSettlesThePersonOrBooksTheCategory() {
        // A received cheque adds 700 to bank and takes it off what p owes. A written one books the
        // category as an expense paid from bank, and an empty category is refused.
        assertEquals(
            Posted(Entry("c", "cheque_cleared", listOf(EntryLine("bank", "USD", 700), EntryLine("receivable:p", "USD", -700)))),
            cleared(ChequeDirection.RECEIVED),
        )
        assertEquals(
            listOf(EntryLine("expense:rent", "USD", 700), EntryLine("bank", "USD", -700)),
            (cleared(ChequeDirection.WRITTEN, "rent") as Posted).entry.lines,
        )
        assertEquals(Rejected(PostingError.MISSING_CATEGORY), cleared(ChequeDirection.WRITTEN, ""))
    }

    @Test
    fun reversalNegatesAValidClearedEntry() {
        val entry = (cleared(ChequeDirection.RECEIVED) as Posted).entry
        assertEquals(
            Posted(Entry("r", "cheque_reversed", listOf(EntryLine("bank", "USD", -700), EntryLine("receivable:p", "USD", 700)))),
            chequeReversedEntry("r", entry),
        )
        assertEquals(Rejected(PostingError.WRONG_KIND), chequeReversedEntry("r", entry.copy(kind = "money_in")))
        // Reversal checks the entry's lines, not just its kind, so an entry with a single line is
        // refused.
        assertEquals(
            Rejected(PostingError.INVALID_CLEARED_ENTRY),
            chequeReversedEntry("r", entry.copy(lines = entry.lines.take(1))),
        )
    }

    @Test
    fun transitionsFollowTheStatusTable() {
        assertEquals(ChequeTransition("cleared", ChequePosting.Cleared), chequeTransition("waiting", ChequeAction.Clear, false))
        assertEquals(ChequeTransition("bounced", ChequePosting.None), chequeTransition("waiting", ChequeAction.Bounce, false))
        assertEquals(ChequeTransition("waiting", ChequePosting.None), chequeTransition("bounced", ChequeAction.BackToWaiting, false))
        assertEquals(
            ChequeTransition("bounced", ChequePosting.Reversed),
            chequeTransition("cleared", ChequeAction.BounceAfterClearing, true),
        )
        // Bouncing after clearing is allowed only when the third argument is true. Otherwise there
        // is no transition.
        assertNull(chequeTransition("cleared", ChequeAction.BounceAfterClearing, false))
        assertNull(chequeTransition("bounced", ChequeAction.Clear, false))
    }

    @Test
    fun comingUpTotalsWaitingChequesWithinTheHorizon() {
        val cheques = listOf(
            cheque("c", "received", "EUR", 10000, "2024-05-20"),
            cheque("b", "written", "USD", 80000, "2024-05-10"),
            cheque("a", "received", "USD", 50000, "2024-05-01"),
            cheque("d", "written", "USD", 1000, "2024-07-01"),
            cheque("e", "written", "USD", 1000, "2024-05-15", status = "cleared"),
        )
        // Today is 2024-05-10 with a 30-day horizon, so d, due 2024-07-01, falls outside it, and e
        // is already cleared. The rest come back ordered by due date.
        val result = comingUp(cheques, "2024-05-10", 30, "USD", mapOf("USD" to "1"))
        assertEquals(listOf("a", "b", "c"), result.items.map { it.cheque.id })
        // Only a, due before today, is overdue. b is due today and is not overdue.
        assertEquals(listOf(true, false, false), result.items.map { it.isOverdue })
        // c is in euros with no rate, so it is left out of the sums and listed as unconverted. In
        // is a's 50000, out is b's 80000, and the shortfall is 80000 - 50000 = 30000.
        assertEquals(listOf(50000L, 80000L, 30000L), listOf(result.inMinor, result.outMinor, result.shortfallMinor))
        assertEquals(listOf("EUR"), result.unconverted)
        assertEquals(2 to 1, result.inCount to result.outCount)
        // A today that is not a date gives no items.
        assertEquals(0, comingUp(cheques, "soon", 30, "USD", emptyMap()).items.size)
    }

    @Test
    fun dueLabelsCountDaysFromToday() {
        assertEquals(DueLabel(DueKind.OverdueDays, 2), dueLabel("2024-05-08", "2024-05-10"))
        assertEquals(DueLabel(DueKind.Today, 0), dueLabel("2024-05-10", "2024-05-10"))
        assertEquals(DueLabel(DueKind.Tomorrow, 1), dueLabel("2024-05-11", "2024-05-10"))
        // From 2024-05-10 to 2024-06-01 is the 21 days left in May plus 1, which makes 22.
        assertEquals(DueLabel(DueKind.InDays, 22), dueLabel("2024-06-01", "2024-05-10"))
        // February 30 is not a real date, so there is no label.
        assertNull(dueLabel("2024-02-30", "2024-05-10"))
    }

    @Test
    fun arabicCountFormsFollowTheNumber() {
        assertEquals(
            listOf(CountForm.None, CountForm.One, CountForm.Two, CountForm.Few, CountForm.Few, CountForm.Many),
            listOf(0, 1, 2, 3, 10, 11).map(::arabicCountForm),
        )
    }
}
