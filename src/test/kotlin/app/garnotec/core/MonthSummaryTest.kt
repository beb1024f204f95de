/*
 * Tests figures over a date range and monthSummary for one month, both in a USD base converted by
 * rates. A month still in progress is compared with the same number of days of the month before,
 * and a past month with the whole month before; the spending change is a percentage capped at 999,
 * and profit is compared in several named cases. A conversion failure fails the summary only when
 * it falls in the shown month.
 */
package app.garnotec.core

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MonthSummaryTest {
    private val usd = mapOf("USD" to "1")

    private fun ledger(day: String, entry: Entry) = LedgerEntry(entry.id, day, entry.kind, entry.lines, false)

    private fun money(direction: MoneyDirection, day: String, minor: Long, currency: String = "USD") =
        ledger(day, moneyEntry("$day-${direction.raw}-$minor", direction, minor, currency, "food"))

    /**
     * An amount of 0 drops that side, since the first line of a zero entry is 0, so inOut(day, 0,
     * 200) yields only an expense.
     */
    private fun inOut(day: String, income: Long, expense: Long) = listOf(
        money(MoneyDirection.MONEY_IN, day, income),
        money(MoneyDirection.MONEY_OUT, day, expense),
    ).filter { it.lines[0].minor != 0L }

    /**
     * February 2024 is past by default, as today is 2024-03-15; the cast throws if the summary
     * failed.
     */
    private fun summary(entries: List<LedgerEntry>, month: String = "2024-02", today: String = "2024-03-15") =
        (monthSummary(entries, "USD", usd, month, today) as MonthSummaryReady).summary

    @Test
    fun figuresTotalEveryAccountInTheBase() {
        val entries = listOf(
            money(MoneyDirection.MONEY_IN, "2024-03-02", 1000),
            money(MoneyDirection.MONEY_OUT, "2024-03-03", 300),
            money(MoneyDirection.MONEY_OUT, "2024-03-04", 10, "EUR"),
            ledger("2024-03-05", (debtEntry("s", EntryKind.CREDIT_SALE, "p", 200, "USD", categoryId = "sales") as Posted).entry),
            ledger("2024-03-06", (debtEntry("b", EntryKind.CREDIT_PURCHASE, "p", 50, "USD", categoryId = "stock") as Posted).entry),
            ledger("2024-03-07", (withdrawalEntry("w", 40, "USD", "cash") as Posted).entry),
            ledger("2024-03-08", (ownerCapitalEntry("k", 25, "USD", "bank") as Posted).entry),
            money(MoneyDirection.MONEY_IN, "2024-04-01", 999),
        )
        val range = LocalDate.of(2024, 3, 1)..LocalDate.of(2024, 3, 31)
        // EUR at 0.5 per USD turns 10 into 20, so in is 1000 + 200 credit sale = 1200, out is 300
        // + 20 + 50 credit purchase = 370 and profit 830; withdrawal and capital stay out of
        // profit, and the April entry is outside the range.
        val figures = (figures(entries, range, "USD", usd + ("EUR" to "0.5")) as FiguresReady).figures
        assertEquals(
            MonthFigures(
                inMinor = 1200, outMinor = 370, profitMinor = 830, withdrawalsMinor = 40, ownerCapitalMinor = 25,
                creditSaleMinor = 200, creditPurchaseMinor = 50, hasIncomeOrExpense = true,
                inConverted = false, outConverted = true, profitConverted = true, withdrawalsConverted = false,
                ownerCapitalConverted = false, creditSaleConverted = false, creditPurchaseConverted = false,
            ),
            figures,
        )
    }

    @Test
    fun aMonthInProgressIsComparedWithTheSameDaysBefore() {
        // March is in progress on day 15, so only February 1 to 15 counts before: 150 against 200
        // is 25% less, and the earlier period's loss of 200 is reported.
        val entries = inOut("2024-02-10", 0, 200) + inOut("2024-02-20", 0, 1000) + inOut("2024-03-05", 0, 150)
        val summary = summary(entries, month = "2024-03")
        assertEquals(15, summary.dayOfMonth)
        assertEquals(200L, summary.previous?.outMinor)
        assertEquals(SpentLess(25), summary.spendingProgress)
        assertEquals(PreviousLoss(200), summary.profitProgress)
    }

    @Test
    fun aPastMonthIsComparedWholeAndCappedAt999() {
        val summary = summary(inOut("2024-01-31", 0, 100) + inOut("2024-02-29", 0, 1200))
        assertEquals(29, summary.dayOfMonth)
        // 1200 against January's whole 100 is an 1100% rise, capped to 999.
        assertEquals(SpentMore(999), summary.spendingProgress)
    }

    @Test
    fun profitIsComparedWithThePreviousMonth() {
        fun progress(previous: List<LedgerEntry>, current: List<LedgerEntry>) = summary(previous + current).profitProgress
        val profit800 = inOut("2024-01-10", 1000, 200)
        assertEquals(ProfitHigher(25), progress(profit800, inOut("2024-02-10", 1000, 0)))
        assertEquals(ProfitLower(25), progress(profit800, inOut("2024-02-10", 600, 0)))
        assertEquals(ProfitSame, progress(profit800, inOut("2024-02-10", 800, 0)))
        // A current loss against a previous profit gives no percentage, only the earlier profit.
        assertEquals(PreviousProfit(800), progress(profit800, inOut("2024-02-10", 0, 100)))
        assertEquals(PreviousEven, progress(inOut("2024-01-10", 500, 500), inOut("2024-02-10", 1, 0)))
        assertEquals(NoProfitComparison, progress(emptyList(), inOut("2024-02-10", 1, 0)))
    }

    @Test
    fun onlyAFailureInTheShownMonthFailsTheSummary() {
        val euro = money(MoneyDirection.MONEY_OUT, "2024-02-10", 10, "EUR")
        assertEquals(
            MonthSummaryFailed(ConversionResult.MissingRate("EUR")),
            monthSummary(listOf(euro), "USD", usd, "2024-02", "2024-03-15"),
        )
        val summary = summary(listOf(euro), month = "2024-03")
        assertNull(summary.previous)
        assertEquals(NoComparison, summary.spendingProgress)
        // An unparseable month still gives a ready summary, with day 0.
        assertEquals(0, summary(listOf(euro), month = "2024-13").dayOfMonth)
    }
}
