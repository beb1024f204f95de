package app.garnotec.android

import android.content.ComponentName
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.garnotec.android.data.BookRepository
import app.garnotec.android.data.BookType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start: the first run through MainActivity, a restart, and a database that fails to open. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<GarnotecApp>()

    private fun launch() = ActivityScenario.launch<MainActivity>(
        Intent.makeMainActivity(ComponentName(app, MainActivity::class.java)),
    )

    private fun waitForTag(tag: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(tag: String) {
        waitForTag(tag)
        compose.onNodeWithTag(tag, useUnmergedTree = true).performClick()
    }

    @Test
    fun firstRunMakesTheBookAndARestartKeepsItAndTheLanguage() {
        launch().use {
            tap("language-en")
            waitForText("Start")
            tap("currency-other")
            tap("picker-EUR")
            tap("booktype-shop")
            tap("start")
            waitForTag("pager")
        }
        val book = runBlocking { BookRepository(app.database.await()).currentBook().first() }!!
        assertEquals(BookType.SHOP to "EUR", book.type to book.baseCurrency)

        launch().use {
            waitForTag("pager")
            assertEquals(0, compose.onAllNodesWithTag("start").fetchSemanticsNodes().size)
            waitForText(app.getString(R.string.entry_save))
        }
    }

    @Test
    fun aDatabaseThatFailsToOpenShowsStartFailed() {
        app.getDatabasePath("garnotec.db").apply { parentFile!!.mkdirs() }.let { file ->
            SQLiteDatabase.openOrCreateDatabase(file, null).use {
                it.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)")
                it.execSQL("INSERT INTO settings VALUES ('schema_version', '99')")
            }
        }
        launch().use { waitForText(app.getString(R.string.app_start_failed)) }
    }
}
