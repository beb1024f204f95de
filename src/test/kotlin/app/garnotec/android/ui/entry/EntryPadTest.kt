/*
 * Drives the entry pad through MainActivity. The UI tests check that saved expenses and incomes
 * reach the home page's latest list, that undo takes back the last entry, that custom categories
 * can be added and removed, and that a save without an amount or category writes nothing. One test
 * calls EntryPadState directly. Every UI test starts from firstBook, and each step goes through
 * tap, which waits for a tag, clicks it and then waits for idle, so each step sees the settled
 * result of the step before.
 */
package app.garnotec.android.ui.entry

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.garnotec.android.MainActivity
import app.garnotec.android.data.Category
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
class EntryPadTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Creates a home book from the first-launch screen, so every test begins on the pad of a fresh
     * book.
     */
    @Before fun firstBook() {
        tap("booktype-home")
        tap("start")
        waitFor("pad-screen")
    }

    @Test fun expenseAndIncomeShowOnTheHome() {
        type("1", "2")
        tap("pad-category-food")
        tap("pad-save")
        // Waits until the first save is confirmed before the pad is changed for the second entry.
        waitFor("pad-saved")
        tap("pad-direction")
        type("5")
        tap("pad-category-salary")
        tap("pad-save")
        // Page 1 of the pager holds the latest list. Row 0 is the newer salary entry and row 1 the
        // earlier food one.
        rule.onNodeWithTag("pager").performScrollToIndex(1)
        waitFor("latest-row-1")
        rule.onNodeWithTag("latest-row-0").assertTextContains("Salary", substring = true)
        rule.onNodeWithTag("latest-row-1").assertTextContains("Food", substring = true)
    }

    @Test fun undoRemovesTheLastEntry() {
        type("7")
        tap("pad-category-food")
        tap("pad-save")
        waitFor("latest-row-0")
        tap("pad-undo")
        rule.waitUntil(15_000) { !exists("latest-row-0") }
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
        // The sheet's chip goes once the removal is written; closing sooner would cancel it.
        rule.waitUntil(15_000) { !exists("category-remove-Gifts") }
        tap("category-cancel")
        assertFalse(exists("pad-category-custom-Gifts"))
    }

    @Test fun saveWithoutAmountOrCategorySavesNothing() {
        tap("pad-save")
        waitFor("missing-amount")
        type("3")
        tap("pad-save")
        // An amount with no category gives the missing-about notice instead of a save.
        waitFor("missing-about")
        waitFor("home-latest")
        assertFalse(exists("latest-row-0"))
    }

    @Test fun clearingWhileASaveOrUndoRunsIsIgnored() {
        // The state is built by hand with one outgoing food category and US dollars, so no screen
        // is involved.
        val pad = EntryPadState(listOf(Category("food-id", "food", "money_out", 0)), emptyMap(), "USD")
        // The key 7 is read as 7.00 dollars, which the confirmation holds as 700 minor units.
        pad.pressKey("7")
        pad.selectCategory("food-id")
        pad.requestSave()
        pad.clearInput()
        pad.markSaved("entry-1")
        // The confirmation shows what was saved.
        assertEquals(700L, pad.confirmation!!.amountMinor)
        pad.requestUndo()
        pad.clearInput()
        pad.markUndone()
        // The undo ended: its entry is back on the pad and can be saved again.
        assertTrue(pad.canSave)
    }

    /**
     * Counts the matching nodes instead of asserting one, so an absent tag gives false rather than
     * a test failure.
     */
    private fun exists(tag: String) =
        rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(tag: String) = rule.waitUntil(15_000) { exists(tag) }

    private fun tap(tag: String) {
        waitFor(tag)
        // The category row scrolls sideways; its chips are scrolled into view first.
        val node = rule.onNodeWithTag(tag)
        if (tag.startsWith("pad-category")) node.performScrollTo()
        node.performClick()
        rule.waitForIdle()
    }

    /**
     * Each key is pressed as the node tagged key-<key>. For example, type("1", "2") taps key-1 and
     * then key-2 to enter 12.
     */
    private fun type(vararg keys: String) = keys.forEach { tap("key-$it") }
}
