/*
 * Drives the debts tab and the person page of MainActivity through test tags, after creating a
 * first home book. Tests that need a balance call owes, which records a DEBT_GIVEN through the
 * app's repositories, then reach the person through openPerson. Results are checked both on screen
 * and through Services. openDebts swipes the pager right, and swipes left if tab-debts is still
 * not shown, so it works whichever side the book page lies on.
 */
package app.garnotec.android.ui.debts

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.garnotec.android.GarnotecApp
import app.garnotec.android.MainActivity
import app.garnotec.android.ui.Services
import app.garnotec.core.EntryKind
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
class DebtsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun firstBook() {
        tap("booktype-home")
        tap("start")
        waitFor("pad-screen")
    }

    @Test fun debtToNewPersonShowsOnListAndPage() {
        openDebts()
        tap("debts-add")
        // The book has no people yet, so the picker opens by itself.
        waitFor("picker-search")
        rule.onNodeWithTag("picker-search").performTextInput("Sara")
        tap("picker-add")
        waitFor("debt-amount")
        rule.onNodeWithTag("debt-amount").performTextInput("50")
        tap("debt-save")
        // The row is tapped once the closing sheet no longer covers the list.
        rule.waitUntil(15_000) { !exists("debt-save") }
        tap("debts-row-Sara")
        waitFor("person-pay")
        rule.onNodeWithTag("person-name").assertTextEquals("Sara")
        // history-row-0 holds the debt just saved as the person's first history entry.
        waitFor("history-row-0")
    }

    @Test fun repaymentLowersTheBalance() {
        // before is 5000, the minor amount that owes records and returns.
        val before = owes("Sara", 5000)
        openPerson("Sara")
        tap("person-pay")
        waitFor("pay-amount")
        // Replacement sets the amount to 20 whatever the field already holds.
        rule.onNodeWithTag("pay-amount").performTextReplacement("20")
        tap("pay-save")
        rule.waitUntil(15_000) { balance() < before }
        // The balance must drop but stay above zero, so the payment is partial and does not settle
        // the debt.
        assertTrue(balance() > 0)
    }

    @Test fun renameShowsOnPageAndList() {
        owes("Sara", 5000)
        openPerson("Sara")
        tap("person-menu")
        tap("person-rename")
        waitFor("person-name-field")
        rule.onNodeWithTag("person-name-field").performTextReplacement("Sami")
        tap("person-rename-save")
        // Waits for two things: the page is back and the rename sheet has closed.
        rule.waitUntil(15_000) { exists("person-name") && !exists("person-rename-sheet") }
        rule.onNodeWithTag("person-name").assertTextEquals("Sami")
        tap("person-back")
        waitFor("debts-row-Sami")
        // The old name's row must be gone, so the person was renamed rather than added a second
        // time.
        assertTrue(!exists("debts-row-Sara"))
    }

    @Test fun deleteIsRefusedWhileThePersonOwes() {
        owes("Sara", 5000)
        openPerson("Sara")
        tap("person-menu")
        tap("person-delete")
        tap("person-delete-confirm")
        // After the refusal the page stays on Sara, and the repository still lists her as the only
        // person.
        waitFor("person-page-line")
        rule.onNodeWithTag("person-name").assertTextEquals("Sara")
        assertEquals(listOf("Sara"), runBlocking { services().people.people(bookId()).first().map { it.name } })
    }

    private fun exists(tag: String) = rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(tag: String) = rule.waitUntil(15_000) { exists(tag) }

    private fun tap(tag: String) {
        waitFor(tag)
        rule.onNodeWithTag(tag).performClick()
        rule.waitForIdle()
    }

    /** Swipes from the pad to the book (the next page lies left in Arabic, right in English). */
    private fun openDebts() {
        rule.onNodeWithTag("pager").performTouchInput { swipeRight() }
        rule.waitForIdle()
        // isDisplayed is only read after exists, because onNodeWithTag fails when no node has the
        // tag; the short-circuit of || keeps that order.
        if (!exists("tab-debts") || !rule.onNodeWithTag("tab-debts").isDisplayed()) rule.onNodeWithTag("pager").performTouchInput { swipeLeft() }
        tap("tab-debts")
    }

    private fun openPerson(name: String) {
        openDebts()
        tap("debts-row-$name")
        waitFor("person-name")
    }

    /**
     * Each call creates a new Services on the awaited database of the running app.
     */
    private fun services(): Services = runBlocking {
        val app = rule.activity.application as GarnotecApp
        Services.create(app, app.database.await())
    }

    private fun bookId(): String = runBlocking { services().books.currentBook().first()!!.id }

    /** Records through the app's repositories that [name] owes [minor] in the book's currency. */
    private fun owes(name: String, minor: Long): Long = runBlocking {
        val services = services()
        val book = services.books.currentBook().first()!!
        val person = services.people.create(book.id, name)
        // The debt is dated today and paid from cash; returning minor lets callers compare
        // balances with it.
        services.debts.recordDebt(book.id, person.id, EntryKind.DEBT_GIVEN, minor, book.baseCurrency, LocalDate.now().toString(), "cash")
        minor
    }

    /**
     * single() requires exactly one person with a debt in the book, as in
     * repaymentLowersTheBalance.
     */
    private fun balance(): Long = runBlocking { services().debts.personDebts(bookId()).first().single().netMinor }
}
