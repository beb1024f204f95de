/*
 * Checks the rates card on the book page. Connecting fetches rates from a RatesServer and converts
 * the total into the dollar base, and a rate entered for one currency replaces the fetched one
 * until it is reset. Each test seeds a fresh book through seed and polls with waitForTotal until
 * the total's text holds the wanted figure.
 */
package app.garnotec.android.ui.home

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.garnotec.android.data.BookType
import app.garnotec.android.data.HttpRatesApi
import app.garnotec.android.data.RatesRepository
import app.garnotec.android.data.RatesServer
import app.garnotec.core.MoneyDirection
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RatesOnHomeTest {
    @get:Rule val rule = createEmptyComposeRule()

    /** A dollar book holding 100 dollars and 95 euros. */
    private fun seed() = BookSeed(BookType.HOME).apply {
        money(MoneyDirection.MONEY_IN, "salary", 10_000, "USD")
        money(MoneyDirection.MONEY_IN, "salary", 9_500, "EUR")
    }

    /**
     * Matches the tag and the text together, so the wait goes on while the total still shows an
     * older figure.
     */
    private fun waitForTotal(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasTestTag("total") and hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun connectStoresTheRatesAndTheTotalConvertsIntoTheBase() {
        val seed = seed()
        // Nothing listens there, so the refresh on resume fails and the card asks to connect.
        System.setProperty("garnotec.rates_url", "http://127.0.0.1:1/api")
        seed.open(rule).use {
            rule.waitForTag("rates-connect")
            RatesServer("USD 1\nEUR 0.95\n").use {
                rule.onNodeWithTag("rates-connect").performClick()
                // 95 euros at 0.95 a dollar are 100 dollars, and with the 100 dollars held they
                // make 200.
                waitForTotal("200")
            }
            rule.onNodeWithTag("rates-note").assertTextContains("today", substring = true)
            val stored = runBlocking { RatesRepository(seed.db, HttpRatesApi()).state().first().snapshot }
            // The stored rates are kept as the text from the server's lines, not as parsed
            // numbers.
            assertEquals(mapOf("USD" to "1", "EUR" to "0.95"), stored?.rates)
        }
    }

    @Test
    fun anOwnRateOverridesTheFetchedOneUntilReset() = RatesServer("USD 1\nEUR 0.95\n").use {
        seed().open(rule).use {
            waitForTotal("200")
            // Tapping the euro balance brings up the rate input for that currency.
            rule.onNodeWithTag("balance-EUR").performClick()
            rule.waitForTag("rate-input")
            rule.onNodeWithTag("rate-input").performTextInput("0.5")
            rule.onNodeWithTag("rate-use").performClick()
            // 95 euros at 0.5 a dollar.
            waitForTotal("290")
            rule.onNodeWithTag("rates-note").assertTextContains("own", substring = true)
            rule.onNodeWithTag("balance-EUR").performClick()
            rule.waitForTag("rate-reset")
            rule.onNodeWithTag("rate-reset").performClick()
            // After the reset the fetched 0.95 applies again, and the total is back to 200.
            waitForTotal("200")
        }
    }
}
