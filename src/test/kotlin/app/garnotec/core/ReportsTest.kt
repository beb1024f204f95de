/*
 * Tests the report functions: categoryBreakdown totals a month's expenses per category in the base
 * currency with whole-percent shares, categoryEntries lists one category's entries newest first,
 * monthlySeries gives a running kept amount per month, and axisScale picks a chart's bounds and
 * step. Deleted entries and entries from other months are left out of the breakdown and the lists.
 */
package app.garnotec.core

import org.junit.Assert.assertEquals
import org.junit.Test

class ReportsTest {
    private val usd = mapOf("USD" to "1")

    private fun ledger(day: String, entry: Entry, deleted: Boolean = false) =
        LedgerEntry(entry.id, day, entry.kind, entry.lines, deleted)

    private fun expense(id: String, day: String, category: String, minor: Long, currency: String = "USD", deleted: Boolean = false) =
        ledger(day, moneyEntry(id, MoneyDirection.MONEY_OUT, minor, currency, category), deleted)

    private fun income(id: String, day: String, minor: Long) =
        ledger(day, moneyEntry(id, MoneyDirection.MONEY_IN, minor, "USD", "salary"))

    @Test
    fun breakdownSortsCategoriesAndDropsThoseNettingToZero() {
        val entries = listOf(
            expense("a", "2024-03-01", "rent", 600),
            expense("b", "2024-03-02", "bills", 300),
            expense("c", "2024-03-03", "food", 300),
            expense("d", "2024-03-04", "kids", 100),
            LedgerEntry("e", "2024-03-05", "money_in", listOf(EntryLine("cash", "USD", 100), EntryLine("expense:kids", "USD", -100)), false),
            expense("f", "2024-03-06", "food", 999, deleted = true),
            expense("g", "2024-02-28", "food", 50),
        )
        // March leaves rent 600, bills 300 and food 300 of 1200, as the deleted 999 and February's
        // 50 are left out and kids nets 100 - 100 = 0 and is dropped; the tie at 300 follows the
        // order of the last argument, food before bills.
        val result = categoryBreakdown(entries, "USD", usd, "2024-03", "2024-03-31", listOf("food", "bills"))
        assertEquals(
            CategoryBreakdownReady(
                CategoryBreakdown(
                    listOf(CategoryRow("rent", 600, 50), CategoryRow("food", 300, 25), CategoryRow("bills", 300, 25)),
                    totalMinor = 1200,
                    isConverted = false,
                ),
            ),
            result,
        )
    }

    @Test
    fun breakdownFailsWhenAnyPieceCannotConvert() {
        // One unconvertible expense fails the whole breakdown rather than being left out of it.
        val entries = listOf(expense("a", "2024-03-01", "rent", 600), expense("b", "2024-03-02", "food", 5, "EUR"))
        assertEquals(
            CategoryBreakdownFailed(ConversionResult.MissingRate("EUR")),
            categoryBreakdown(entries, "USD", usd, "2024-03", "2024-03-31", emptyList()),
        )
    }

    @Test
    fun categoryEntriesAreNewestFirst() {
        val entries = listOf(
            expense("a", "2024-03-05", "food", 1),
            expense("b", "2024-03-10", "food", 1),
            expense("c", "2024-03-10", "food", 1),
            expense("d", "2024-03-12", "rent", 1),
            expense("e", "2024-03-11", "food", 1, deleted = true),
        )
        // Deleted e and the rent entry are left out; on the same day c comes before b.
        assertEquals(listOf("c", "b", "a"), categoryEntries(entries, "2024-03", "food", "2024-03-31"))
    }

    @Test
    fun seriesKeepsARunningProfitLessWithdrawalsPlusCapital() {
        val entries = listOf(
            income("j", "2024-01-10", 100),
            expense("f", "2024-02-10", "food", 30),
            ledger("2024-02-12", (withdrawalEntry("w", 20, "USD", "cash") as Posted).entry),
            ledger("2024-03-05", (ownerCapitalEntry("k", 5, "USD", "cash") as Posted).entry),
            income("m", "2024-03-06", 50),
        )
        val window = monthlySeries(entries, "USD", usd, "2024-03", 2, "2024-03-20")
        // Kept runs from the first month, not from the window: January's 100, then February's -30
        // - 20 gives 50, then March's +5 capital and +50 income give 105.
        assertEquals(listOf("2024-02" to 50L, "2024-03" to 105L), window.map { it.month to it.keptMinor })
        // The window never starts before the book's first month.
        assertEquals(listOf("2024-01", "2024-02", "2024-03"), monthlySeries(entries, "USD", usd, "2024-03", 6, "2024-03-20").map { it.month })
    }

    @Test
    fun theFirstConversionProblemSticksToLaterMonths() {
        val entries = listOf(
            income("j", "2024-01-10", 100),
            expense("f", "2024-02-10", "food", 30, "EUR"),
            income("m", "2024-03-06", 50),
        )
        val missing = ConversionResult.MissingRate("EUR")
        // January converts; February's EUR fails, and from then on kept is null with the same
        // error, though March's own figures still compute.
        assertEquals(
            listOf(Triple(100L, null, true), Triple(null, missing, false), Triple(null, missing, true)),
            monthlySeries(entries, "USD", usd, "2024-03", 3, "2024-03-20").map { Triple(it.keptMinor, it.error, it.figures != null) },
        )
    }

    @Test
    fun axisSpansARoundNumberWithTheMarkerAtHalf() {
        // Bounds round out to multiples of the 10000 step; in the second case the top is 20000
        // though the largest value is 500.
        assertEquals(ChartAxis(topMinor = 20000, bottomMinor = -10000, stepMinor = 10000), axisScale(listOf(12345, -7000), "USD"))
        assertEquals(ChartAxis(topMinor = 20000, bottomMinor = -20000, stepMinor = 10000), axisScale(listOf(-12345, 500), "USD"))
    }
}
