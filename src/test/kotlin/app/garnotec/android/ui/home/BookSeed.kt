package app.garnotec.android.ui.home

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.core.os.LocaleListCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.garnotec.android.GarnotecApp
import app.garnotec.android.MainActivity
import app.garnotec.android.data.BookRepository
import app.garnotec.android.data.BookType
import app.garnotec.android.data.EntryRepository
import app.garnotec.core.MoneyDirection
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher

/** A book made through the app's own repositories, and the app opened on its book page. */
internal class BookSeed(type: BookType, base: String = "USD") {
    val db = runBlocking { ApplicationProvider.getApplicationContext<GarnotecApp>().database.await() }
    private val books = BookRepository(db)
    val entries = EntryRepository(db)
    val book = runBlocking { books.createBook(type, base, "book.default_name.${type.raw}") }
    val today: String = LocalDate.now().toString()

    /** Records money in or out of [place] under the category with [key]. */
    fun money(direction: MoneyDirection, key: String, minor: Long, currency: String, place: String = "cash") {
        runBlocking {
            val category = books.categories(book.id).first().first { it.key == key && it.direction == direction.raw }
            entries.saveMoneyEntry(book.id, direction, minor, currency, category.id, today, moneyAccount = place)
        }
    }

    /** Launches the app in English and swipes from the pad to the book page. */
    fun open(rule: ComposeTestRule): ActivityScenario<MainActivity> {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("en"))
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("pager").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("pager").performTouchInput { swipeLeft() }
        rule.waitForIdle()
        return scenario
    }
}

/** Waits until a node with [tag] is in the tree. */
internal fun ComposeTestRule.waitForTag(tag: String) =
    waitUntil(10_000) { onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

/**
 * The compose rule with a queueing test dispatcher, so a database flow resuming on the database's
 * own thread hands its value to the test thread instead of recomposing there.
 */
@OptIn(ExperimentalTestApi::class)
internal fun bookRule() = createEmptyComposeRule(StandardTestDispatcher())
