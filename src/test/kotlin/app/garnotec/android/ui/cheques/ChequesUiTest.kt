/*
 * Drives the cheque screens of MainActivity through test tags, after @Before creates a first home
 * book. Some tests record cheques through the UI and read them back through Services; others
 * create cheques with the repository and use the UI only on their cards, polling the status until
 * the database reflects the tap. withApp opens Services on the app's database, finds the current
 * book and runs a suspend block under runBlocking. tap and tapInSheet wait for a tag, click it and
 * wait for idle; tapInSheet also scrolls the node into view first.
 */
package app.garnotec.android.ui.cheques

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.garnotec.android.GarnotecApp
import app.garnotec.android.MainActivity
import app.garnotec.android.R
import app.garnotec.android.data.Book
import app.garnotec.android.data.ChequeAbout
import app.garnotec.android.data.ChequeRecord
import app.garnotec.android.ui.Services
import app.garnotec.core.ChequeDirection
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
class ChequesUiTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Tapping booktype-home and then start creates the book that currentBook returns later;
     * pad-screen shows the app has moved on.
     */
    @Before fun firstBook() {
        tap("booktype-home")
        tap("start")
        waitFor("pad-screen")
    }

    @Test fun receivedChequeIsRecordedAndShownOnTheTabAndThePersonPage() {
        openChequesTab()
        tap("cheques-add")
        // No people yet: the sheet opens on the person picker.
        waitFor("picker-search")
        rule.onNodeWithTag("picker-search").performTextInput("Sami")
        tap("picker-add")
        rule.onNodeWithTag("cheque-amount").performTextInput("250")
        pickTodayAsDue()
        // The cheque gets a category here, as cheque(salary = true) does through
        // ChequeAbout.Category.
        tapInSheet("cheque-category-salary")
        tapInSheet("cheque-save")
        // The notice marks the save as done; only after it is the repository read.
        waitFor("notice-text")
        val cheque = cheques().single()
        // The due date must be today's ISO date, the day pickTodayAsDue chose.
        assertEquals(listOf("received", "waiting", LocalDate.now().toString()), listOf(cheque.direction, cheque.status, cheque.dueOn))
        tap("cheque-row-${cheque.id}")
        waitFor("cheque-card-${cheque.id}")
    }

    @Test fun chequeWithoutAmountIsNotSavedAndTheSheetPointsAtTheAmount() {
        // Sami exists beforehand, so the sheet offers a person chip instead of opening the picker.
        person("Sami")
        openChequesTab()
        tap("cheques-add")
        tapInSheet("cheque-person-Sami")
        pickTodayAsDue()
        tapInSheet("cheque-save")
        waitFor("missing-amount")
        // The save was refused, so no cheque reached the database.
        assertEquals(0, cheques().size)
    }

    @Test fun chequeIsClearedAndUndoneOnItsCard() {
        val id = openCardOf(cheque(ChequeDirection.RECEIVED))
        tap("cheque-cleared")
        waitFor("cheque-confirmation")
        // The card shows its confirmation first, then the status is polled through the repository
        // for up to 10 000 ms.
        rule.waitUntil(10_000) { status(id) == "cleared" }
        tap("cheque-undo")
        rule.waitUntil(10_000) { status(id) == "waiting" }
    }

    @Test fun bouncedChequeIsReplacedByANewOne() {
        // The cheque is for 25_000 minor units, which the replacement is expected to copy.
        val id = openCardOf(cheque(ChequeDirection.RECEIVED, salary = true))
        tap("cheque-bounced")
        rule.waitUntil(10_000) { status(id) == "bounced" }
        // The card's own notice lasts while the page stays; a fresh page offers Replace.
        rule.activityRule.scenario.recreate()
        tap("cheque-replace")
        pickTodayAsDue()
        tapInSheet("cheque-save")
        rule.waitUntil(10_000) { cheques().size == 2 }
        val replacement = cheques().single { it.id != id }
        // The replacement keeps the original 25_000 and starts again as waiting.
        assertEquals(listOf("waiting", 25_000L), listOf(replacement.status, replacement.amountMinor))
    }

    @Test fun chequeBouncedAfterClearingDropsTheClearedNoticeAndOffersReplace() {
        val id = openCardOf(cheque(ChequeDirection.RECEIVED))
        tap("cheque-cleared")
        waitFor("cheque-confirmation")
        tap("cheque-menu")
        tap("cheque-bounced-after")
        tap("cheque-reverse-confirm")
        // The reversal must both set bounced and remove the cleared confirmation from the card.
        rule.waitUntil(10_000) { status(id) == "bounced" && !exists("cheque-confirmation") }
        waitFor("cheque-replace")
        // The pill's text is in the unmerged tree, and comparing it with the string resource keeps
        // the check valid in any language.
        rule.onNodeWithTag("cheque-pill", useUnmergedTree = true).assertTextEquals(rule.activity.getString(R.string.cheques_status_bounced))
        rule.onNodeWithText(rule.activity.getString(R.string.cheques_history_reversed_in)).assertExists()
    }

    @Test fun chequesTabFiltersReceivedAndWritten() {
        val received = cheque(ChequeDirection.RECEIVED)
        val written = cheque(ChequeDirection.WRITTEN)
        openChequesTab()
        waitFor("cheque-row-$received")
        waitFor("cheque-row-$written")
        tap("filter-in")
        // filter-in keeps only the received cheque, and filter-out keeps only the written one.
        rule.waitUntil(10_000) { exists("cheque-row-$received") && !exists("cheque-row-$written") }
        tap("filter-out")
        rule.waitUntil(10_000) { !exists("cheque-row-$received") && exists("cheque-row-$written") }
    }

    private fun openChequesTab() {
        // One left swipe leaves the pad page so that tab-cheques can be reached.
        rule.onNodeWithTag("pager").performTouchInput { swipeLeft() }
        tap("tab-cheques")
    }

    /** The person page at [chequeId]'s card, reached from the cheques tab. */
    private fun openCardOf(chequeId: String): String {
        openChequesTab()
        tap("cheque-row-$chequeId")
        waitFor("cheque-card-$chequeId")
        return chequeId
    }

    /** The due chip's picker, closed on today's day. */
    private fun pickTodayAsDue() {
        tapInSheet("cheque-due")
        // The picker names its days in full, today's first with "Today, ".
        val today = SemanticsMatcher("today in the picker") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith("Today, ") }
        }
        // onNode then needs exactly one match, so only one day may start with "Today, ".
        rule.waitUntil(10_000) { rule.onAllNodes(today).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(today).performClick()
        rule.waitForIdle()
    }

    private fun exists(tag: String) = rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(tag: String) = rule.waitUntil(10_000) { exists(tag) }

    private fun tap(tag: String) {
        waitFor(tag)
        rule.onNodeWithTag(tag).performClick()
        rule.waitForIdle()
    }

    private fun tapInSheet(tag: String) {
        waitFor(tag)
        // performScrollTo brings a node outside the sheet's visible part into view before the
        // click.
        rule.onNodeWithTag(tag).performScrollTo().performClick()
        rule.waitForIdle()
    }

    /**
     * Each call creates a new Services on the awaited app database and blocks the test thread
     * until block returns.
     */
    private fun <T> withApp(block: suspend (Services, Book) -> T): T = runBlocking {
        val app = rule.activity.application as GarnotecApp
        val services = Services.create(app, app.database.await())
        // currentBook() is only non-null after @Before has created the book; otherwise !! fails at
        // once.
        block(services, services.books.currentBook().first()!!)
    }

    private fun person(name: String): String = withApp { services, book -> services.people.create(book.id, name).id }

    /** A cheque for Sami of 250 in the base currency, due in five days, made through the repository. */
    private fun cheque(direction: ChequeDirection, salary: Boolean = false): String = withApp { services, book ->
        val personId = services.people.people(book.id).first().firstOrNull()?.id ?: services.people.create(book.id, "Sami").id
        // With salary the cheque takes the salary category's id; otherwise it is about an existing
        // debt.
        val about = if (salary) {
            ChequeAbout.Category(services.books.categories(book.id).first().first { it.key == "salary" }.id)
        } else {
            ChequeAbout.ExistingDebt
        }
        val due = LocalDate.now().plusDays(5).toString()
        services.cheques.create(book.id, personId, direction, book.baseCurrency, 25_000L, due, about)
    }

    private fun cheques(): List<ChequeRecord> = withApp { services, book -> services.cheques.cheques(book.id).first() }

    /**
     * Null when no cheque has that id, which keeps waitUntil polling.
     */
    private fun status(id: String): String? = withApp { services, _ -> services.cheques.find(id)?.status }
}
