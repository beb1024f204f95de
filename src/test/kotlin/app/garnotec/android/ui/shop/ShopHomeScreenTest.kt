/*
 * Checks the shop book's dashboard. A withdrawal and owner capital recorded through
 * EntryRepository show up along with the cash and bank balances they change. A transfer made on
 * screen moves money from cash to bank.
 */
package app.garnotec.android.ui.shop

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.garnotec.android.data.BookType
import app.garnotec.android.ui.home.BookSeed
import app.garnotec.android.ui.home.bookRule
import app.garnotec.android.ui.home.waitForTag
import app.garnotec.core.MoneyDirection
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1400dp")
class ShopHomeScreenTest {
    @get:Rule val rule = bookRule()

    @Test
    fun withdrawalAndCapitalShowOnTheDashboard() {
        val seed = BookSeed(BookType.SHOP)
        // Sales are recorded in cash, which is BookSeed's default place.
        seed.money(MoneyDirection.MONEY_IN, "sales", 100_000, "USD")
        runBlocking {
            seed.entries.saveWithdrawal(seed.book.id, 20_000, "USD", "cash", seed.today)
            seed.entries.saveOwnerCapital(seed.book.id, 30_000, "USD", "bank", seed.today)
        }
        seed.open(rule).use {
            rule.waitForTag("shop-withdrawn")
            rule.onNodeWithTag("shop-withdrawn").assertTextContains("200", substring = true)
            rule.onNodeWithTag("shop-capital").assertTextContains("300", substring = true)
            // Cash is the 1000 from sales less the 200 withdrawn, which is 800. The bank holds
            // only the 300 of capital.
            rule.onNodeWithTag("shop-cash").assertTextContains("800", substring = true)
            rule.onNodeWithTag("shop-bank").assertTextContains("300", substring = true)
        }
    }

    @Test
    fun transferFromDrawerToBankMovesTheBalances() {
        val seed = BookSeed(BookType.SHOP)
        seed.money(MoneyDirection.MONEY_IN, "sales", 10_000, "USD")
        seed.open(rule).use {
            rule.waitForTag("shop-transfer")
            rule.onNodeWithTag("shop-transfer").performClick()
            // The amount is typed in whole dollars: 40, out of the 100 from sales.
            rule.onNodeWithTag("transfer-amount").performTextInput("40")
            rule.onNodeWithTag("transfer-save").performClick()
            // The assertion throws until the new balance shows, so it is caught and turned into a
            // true or false for waitUntil.
            rule.waitUntil(10_000) {
                runCatching { rule.onNodeWithTag("shop-bank").assertTextContains("40", substring = true) }.isSuccess
            }
            // 100 less the 40 moved leaves 60 in cash.
            rule.onNodeWithTag("shop-cash").assertTextContains("60", substring = true)
        }
    }
}
