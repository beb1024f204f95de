/*
 * Checks that moneyEntry builds balanced entries and that validateEntry gives null for a valid
 * entry and one error otherwise. Shape errors (kind, line count, zero amount, currency code) win
 * over per-currency sums, and among failing currencies the alphabetically first code wins.
 */
package app.garnotec.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EntryValidationTest {
    /**
     * Builds entries directly with id e1, so shapes the builders would not make can reach
     * validateEntry.
     */
    private fun entry(kind: String, vararg lines: EntryLine) = Entry("e1", kind, lines.toList())

    @Test
    fun moneyEntriesBalance() {
        // Money out takes 500 from the default cash account and books the same 500 to
        // expense:food, so the lines sum to zero.
        val out = moneyEntry("e1", MoneyDirection.MONEY_OUT, 500, "USD", "food")
        assertEquals(listOf(EntryLine("cash", "USD", -500), EntryLine("expense:food", "USD", 500)), out.lines)
        assertNull(validateEntry(out))
        val income = moneyEntry("e2", MoneyDirection.MONEY_IN, 700, "SAR", "salary", cashAccount = "bank")
        assertEquals(listOf(EntryLine("bank", "SAR", 700), EntryLine("income:salary", "SAR", -700)), income.lines)
        assertNull(validateEntry(income))
    }

    @Test
    fun shapeErrorsComeFirst() {
        val cash = EntryLine("cash", "USD", 5)
        val food = EntryLine("expense:food", "USD", -5)
        assertEquals(UnknownKind("gift"), validateEntry(entry("gift", cash, food)))
        assertEquals(TooFewLines, validateEntry(entry("money_out", cash)))
        assertEquals(ZeroAmount, validateEntry(entry("money_out", cash, food, EntryLine("bank", "USD", 0))))
        // Lowercase usd fails as a code before the USD line it leaves unbalanced is summed.
        assertEquals(UnknownCurrency("usd"), validateEntry(entry("money_out", cash, EntryLine("x", "usd", -5))))
    }

    @Test
    fun sumsMustCancelPerCurrencyWithoutOverflow() {
        assertEquals(
            UnbalancedCurrency("USD"),
            validateEntry(entry("transfer", EntryLine("cash", "USD", 5), EntryLine("bank", "USD", -4))),
        )
        // Long.MAX_VALUE plus 1 would wrap to Long.MIN_VALUE, so the sum must come back as
        // overflow, not as a wrong balance.
        assertEquals(
            AmountOverflow("USD"),
            validateEntry(entry("transfer", EntryLine("cash", "USD", Long.MAX_VALUE), EntryLine("bank", "USD", 1))),
        )
        // The lowest code is reported, whatever the line order.
        assertEquals(
            UnbalancedCurrency("EUR"),
            validateEntry(
                entry(
                    "exchange",
                    EntryLine("cash", "USD", Long.MAX_VALUE), EntryLine("bank", "USD", 1),
                    EntryLine("cash", "EUR", 5), EntryLine("bank", "EUR", -4),
                ),
            ),
        )
    }
}
