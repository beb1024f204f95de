package app.garnotec.android.ui.entry

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.garnotec.android.GarnotecApp
import app.garnotec.android.MainActivity
import app.garnotec.android.data.BookRepository
import app.garnotec.android.data.EntryRepository
import app.garnotec.core.LedgerEntry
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
class EntryPadTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun firstBook() {
        tap("booktype-home")
        tap("start")
        waitFor("pad-screen")
    }

    @Test fun expenseAndIncomeAreSaved() {
        type("1", "2")
        tap("pad-category-food")
        tap("pad-save")
        waitFor("pad-saved")
        tap("pad-direction")
        type("5")
        tap("pad-category-salary")
        tap("pad-save")
        rule.waitUntil(15_000) { entries().size == 2 }
        assertEquals(listOf("money_in", "money_out"), entries().map { it.kind })
    }

    @Test fun undoRemovesTheLastEntry() {
        type("7")
        tap("pad-category-food")
        tap("pad-save")
        waitFor("pad-saved")
        tap("pad-undo")
        rule.waitUntil(15_000) { entries().isEmpty() }
        // The undone entry's values are back on the pad.
        rule.onNodeWithTag("pad-category-food").assertIsSelected()
    }

    @Test fun customCategoryIsAddedChosenAndRemoved() {
        tap("pad-category-add")
        rule.onNodeWithTag("category-name").performTextInput("Gifts")
        tap("category-add-confirm")
        waitFor("pad-category-custom-Gifts")
        rule.onNodeWithTag("pad-category-custom-Gifts").assertIsSelected()
        tap("pad-category-add")
        tap("category-remove-Gifts")
        tap("category-remove-confirm")
        tap("category-cancel")
        rule.waitUntil(15_000) { !exists("pad-category-custom-Gifts") }
    }

    @Test fun saveWithoutAmountOrCategorySavesNothing() {
        tap("pad-save")
        waitFor("missing-amount")
        type("3")
        tap("pad-save")
        waitFor("missing-about")
        assertEquals(0, entries().size)
    }

    private fun exists(tag: String) =
        rule.onAllNodes(androidx.compose.ui.test.hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(tag: String) = rule.waitUntil(15_000) { exists(tag) }

    private fun tap(tag: String) {
        waitFor(tag)
        // The category row scrolls sideways; its chips are scrolled into view first.
        val node = rule.onNodeWithTag(tag)
        if (tag.startsWith("pad-category")) node.performScrollTo()
        node.performClick()
        rule.waitForIdle()
    }

    private fun type(vararg keys: String) = keys.forEach { tap("key-$it") }

    /** The book's live entries, read through the app's own repositories. */
    private fun entries(): List<LedgerEntry> = runBlocking {
        val database = (rule.activity.application as GarnotecApp).database.await()
        val book = BookRepository(database).currentBook().first()!!
        EntryRepository(database).ledgerEntries(book.id).first()
    }
}
