/*
 * Seeds a home book with a USD food expense of 1_250 and a USD salary income of 90_000, then
 * drives the activity list and the entry sheet through test tags. One test follows the list from
 * home, then searches and filters by direction chips. The other edits an entry's amount, deletes
 * it and brings it back with the notice's undo. waitFor and tap poll the semantics tree, so each
 * step waits for the UI before acting.
 */
package app.garnotec.android.ui.activity

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.garnotec.android.data.BookType
import app.garnotec.android.ui.home.BookSeed
import app.garnotec.android.ui.home.waitForTag
import app.garnotec.core.MoneyDirection
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
class ActivityScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val seed = BookSeed(BookType.HOME).apply {
        money(MoneyDirection.MONEY_OUT, "food", 1_250, "USD")
        money(MoneyDirection.MONEY_IN, "salary", 90_000, "USD")
    }

    @Test
    fun listsSearchesAndFiltersEntries() {
        seed.open(rule).use {
            tap("home-latest-see-all")
            // Newest first.
            waitFor("activity-row-0", "Salary")
            waitFor("activity-row-1", "Food")
            rule.onNodeWithTag("activity-search").performTextInput("food")
            waitFor("activity-row-0", "Food")
            // A null text means row 1 must be gone: the search left only the food entry.
            waitFor("activity-row-1", null)
            tap("activity-search-clear")
            // The search is cleared first, so chip-in filters the full list and leaves only the
            // salary income.
            tap("chip-in")
            waitFor("activity-row-0", "Salary")
            waitFor("activity-row-1", null)
            tap("chip-out")
            waitFor("activity-row-0", "Food")
        }
    }

    @Test
    fun entrySheetEditsAndDeletesWithUndo() {
        seed.open(rule).use {
            tap("latest-row-1")
            tap("entry-edit")
            rule.onNodeWithTag("edit-amount").performTextReplacement("20.75")
            tap("entry-save")
            waitFor("notice-text", "20.75")
            waitFor("latest-row-1", "20.75")
            tap("latest-row-1")
            tap("entry-delete")
            waitFor("latest-row-1", null)
            tap("notice-undo")
            waitFor("latest-row-1", "20.75")
        }
    }

    /** Waits until the node with [tag] shows [text], or, for a null text, until there is none. */
    private fun waitFor(tag: String, text: String?) = rule.waitUntil(10_000) {
        val nodes = rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes()
        // With substring = true the text only has to be part of the node's text, so a row that
        // shows more than the amount still matches.
        if (text == null) nodes.isEmpty()
        else rule.onAllNodes(hasTestTag(tag) and hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(tag: String) {
        // Waiting first keeps onNodeWithTag from failing on a node that is not yet composed.
        rule.waitForTag(tag)
        rule.onNodeWithTag(tag).performClick()
    }
}
