/*
 * Seeds a home book with a dollar income in cash, a euro expense in the bank and an own euro rate.
 * It then checks the per-currency balances, the converted total and the order of the latest list
 * on the book page.
 */
package app.garnotec.android.ui.home

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.garnotec.android.data.BookType
import app.garnotec.android.data.HttpRatesApi
import app.garnotec.android.data.RatesRepository
import app.garnotec.core.MoneyDirection
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeScreenTest {
    @get:Rule val rule = bookRule()

    @Test
    fun entriesInTwoPlacesAndCurrenciesShowInTotalsAndLatest() {
        val seed = BookSeed(BookType.HOME)
        seed.money(MoneyDirection.MONEY_IN, "salary", 50_000, "USD")
        seed.money(MoneyDirection.MONEY_OUT, "food", 2_000, "EUR", place = "bank")
        // An own rate: a dollar is 0.92 euros.
        runBlocking { RatesRepository(seed.db, HttpRatesApi()).setUserRate("EUR", "0.92") }
        seed.open(rule).use {
            rule.waitForTag("balance-EUR")
            rule.onNodeWithTag("balance-USD").assertTextContains("500", substring = true)
            rule.onNodeWithTag("balance-EUR").assertTextContains("20", substring = true)
            // 500 dollars less 20 euros at 0.92 a dollar.
            rule.onNodeWithTag("total").assertTextContains("478", substring = true)
            // Row 0 is the euro entry, which was saved last, and row 1 is the earlier dollar one.
            rule.onNodeWithTag("latest-row-0").assertTextContains("20", substring = true)
            rule.onNodeWithTag("latest-row-1").assertTextContains("500", substring = true)
        }
    }
}
