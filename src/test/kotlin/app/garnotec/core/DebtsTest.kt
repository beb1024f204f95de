/*
 * Checks debt postings and balances. debtEntry and repaymentEntry build the two lines of each kind
 * of debt move and refuse bad input. personDebts folds a person's ledger lines into open balances,
 * and debtTotals sums those balances per side in the base currency. Positive balances are owed to
 * the book through receivable accounts; negative ones are owed by it through payable accounts.
 */
package app.garnotec.core

import org.junit.Assert.assertEquals
import org.junit.Test

class DebtsTest {
    private fun lines(result: PostingResult) = (result as Posted).entry.lines

    /**
     * Builds a two-line ledger entry: minor on the person's account and its negation on cash,
     * marked deleted when asked.
     */
    private fun move(id: String, day: String, account: String, minor: Long, deleted: Boolean = false) =
        LedgerEntry(id, day, "debt_given", listOf(EntryLine(account, "USD", minor), EntryLine("cash", "USD", -minor)), deleted)

    @Test
    fun debtsMoveMoneyAndCreditBooksIncomeOrExpense() {
        // Given and received debts move money through cash or bank. Credit sales and purchases
        // book income or expense against the person, with no money moving.
        assertEquals(
            listOf(EntryLine("receivable:p", "USD", 500), EntryLine("cash", "USD", -500)),
            lines(debtEntry("d", EntryKind.DEBT_GIVEN, "p", 500, "USD", moneyAccount = "cash")),
        )
        assertEquals(
            listOf(EntryLine("bank", "USD", 500), EntryLine("payable:p", "USD", -500)),
            lines(debtEntry("d", EntryKind.DEBT_RECEIVED, "p", 500, "USD", moneyAccount = "bank")),
        )
        assertEquals(
            listOf(EntryLine("receivable:p", "USD", 500), EntryLine("income:sales", "USD", -500)),
            lines(debtEntry("d", EntryKind.CREDIT_SALE, "p", 500, "USD", categoryId = "sales")),
        )
        assertEquals(
            listOf(EntryLine("expense:stock", "USD", 500), EntryLine("payable:p", "USD", -500)),
            lines(debtEntry("d", EntryKind.CREDIT_PURCHASE, "p", 500, "USD", categoryId = "stock")),
        )
    }

    @Test
    fun debtPostingsRefuseBadInput() {
        fun error(kind: EntryKind, amount: Long = 5, person: String = "p", currency: String = "USD", account: String? = null, category: String? = null) =
            (debtEntry("d", kind, person, amount, currency, account, category) as Rejected).error
        // Kind is checked before amount, so a money-in kind with a zero amount reports the wrong
        // kind.
        assertEquals(PostingError.WRONG_KIND, error(EntryKind.MONEY_IN, amount = 0))
        assertEquals(PostingError.AMOUNT_NOT_POSITIVE, error(EntryKind.DEBT_GIVEN, amount = -5))
        assertEquals(PostingError.EMPTY_PERSON_ID, error(EntryKind.DEBT_GIVEN, person = ""))
        assertEquals(PostingError.UNKNOWN_CURRENCY, error(EntryKind.DEBT_GIVEN, currency = "XXX"))
        assertEquals(PostingError.UNEXPECTED_CATEGORY, error(EntryKind.DEBT_GIVEN, account = "cash", category = "food"))
        assertEquals(PostingError.MISSING_MONEY_ACCOUNT, error(EntryKind.DEBT_GIVEN))
        // drawer is refused as a money account, while cash and bank are accepted in the cases
        // above.
        assertEquals(PostingError.INVALID_MONEY_ACCOUNT, error(EntryKind.DEBT_GIVEN, account = "drawer"))
        assertEquals(PostingError.UNEXPECTED_MONEY_ACCOUNT, error(EntryKind.CREDIT_SALE, account = "cash", category = "sales"))
        assertEquals(PostingError.MISSING_CATEGORY, error(EntryKind.CREDIT_SALE, category = ""))
    }

    @Test
    fun repaymentsMoveMoneyAgainstThePerson() {
        assertEquals(
            listOf(EntryLine("cash", "USD", 200), EntryLine("receivable:p", "USD", -200)),
            lines(repaymentEntry("r", EntryKind.DEBT_REPAID_IN, "p", 200, "USD", "cash")),
        )
        assertEquals(
            listOf(EntryLine("payable:p", "USD", 200), EntryLine("bank", "USD", -200)),
            lines(repaymentEntry("r", EntryKind.DEBT_REPAID_OUT, "p", 200, "USD", "bank")),
        )
        assertEquals(
            Rejected(PostingError.WRONG_KIND),
            repaymentEntry("r", EntryKind.DEBT_GIVEN, "p", 200, "USD", "cash"),
        )
    }

    @Test
    fun repaymentsSettleTheOldestDueFirst() {
        val entries = listOf(
            move("e3", "2024-01-20", "receivable:p", -400),
            move("e1", "2024-01-05", "receivable:p", 300),
            move("e2", "2024-01-10", "receivable:p", 200),
            move("x", "2024-01-11", "receivable:p", 900, deleted = true),
        )
        val due = mapOf("e1" to "2024-02-01", "e2" to "2024-03-01")
        // Taken by day, the balance is 300 + 200 - 400 = 100, and the deleted 900 is ignored. The
        // 400 clears e1's 300 and 100 of e2, so the debt keeps its start of 2024-01-05 but takes
        // e2's due date.
        assertEquals(listOf(PersonDebt("p", "USD", 100, "2024-01-05", "2024-03-01")), personDebts(entries, due))
        // Before e3 only e1 and e2 count, giving 300 + 200 = 500.
        assertEquals(500L, openBalanceBefore(entries, "p", "USD", "e3"))
    }

    @Test
    fun aRunThatCrossesZeroStartsFreshAndZeroRunsDisappear() {
        val entries = listOf(
            move("q1", "2024-01-01", "receivable:q", 500),
            move("q2", "2024-01-02", "payable:q", -800),
            move("r1", "2024-01-01", "receivable:r", 100),
            move("r2", "2024-01-03", "receivable:r", -100),
            move("s1", "2024-01-04", "receivable:s", 50),
        )
        // On 2024-01-02, q's 500 owed to the book turns into 300 owed by it, so q's run restarts
        // there. r nets to zero and is dropped. A person's receivable and payable lines share one
        // balance.
        assertEquals(
            listOf(PersonDebt("s", "USD", 50, "2024-01-04", null), PersonDebt("q", "USD", -300, "2024-01-02", null)),
            personDebts(entries, emptyMap()),
        )
    }

    @Test
    fun debtTotalsConvertEachSideAsMagnitudes() {
        val debts = listOf(
            PersonDebt("p", "USD", 100, "2024-01-01", null),
            PersonDebt("s", "EUR", 50, "2024-01-01", null),
            PersonDebt("q", "USD", -300, "2024-01-01", null),
        )
        // s's 50 euros at 0.5 a dollar are 100 dollars, so the receivable side is 2 debts worth
        // 200. q's -300 counts as 300 on the payable side.
        assertEquals(
            DebtTotals(DebtTotal(2, ConversionResult.Ok(200), true), DebtTotal(1, ConversionResult.Ok(300), false)),
            debtTotals(debts, "USD", mapOf("USD" to "1", "EUR" to "0.5")),
        )
    }
}
