/*
 * Launches MainActivity under Robolectric on a 400 by 1000 dp screen and drives it through test
 * tags and visible text. The first test picks Arabic, EUR and a shop book on the first-run screen
 * and checks the stored book. It then restarts with the device set to US English and expects the
 * stored language and no start button. The second test writes a database file before launch and
 * expects the start-failed text.
 */
package app.garnotec.android

import android.content.ComponentName
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.garnotec.android.data.BookRepository
import app.garnotec.android.data.BookType
import app.garnotec.android.ui.home.waitForTag
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The app's start: the first run through MainActivity, a restart, and a database that fails to open. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<GarnotecApp>()

    private fun launch() = ActivityScenario.launch<MainActivity>(
        Intent.makeMainActivity(ComponentName(app, MainActivity::class.java)),
    )

    /**
     * Waits up to ten seconds for any node whose text contains the given string.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(tag: String) {
        compose.waitForTag(tag)
        // Searches the unmerged tree, so a tag on a child inside a merged node is still found.
        compose.onNodeWithTag(tag, useUnmergedTree = true).performClick()
    }

    @Test
    fun firstRunMakesTheBookAndARestartKeepsItAndTheLanguage() {
        launch().use { scenario ->
            tap("language-ar")
            // Robolectric only stores the chosen locale, so once the UI settles, followAppLocales
            // applies it and recreates the activity before the Arabic text is awaited.
            compose.waitForIdle()
            followAppLocales(scenario)
            waitForText("ابدأ")
            tap("currency-other")
            compose.waitForTag("currency-search")
            // Typing the code into the search field is what makes the picker-EUR row available to
            // tap.
            compose.onNodeWithTag("currency-search").performTextInput("EUR")
            tap("picker-EUR")
            tap("booktype-shop")
            tap("start")
            compose.waitForTag("pager")
        }
        // Reads the current book back through a new repository over the app's database, after the
        // first activity has closed.
        val book = runBlocking { BookRepository(app.database.await()).currentBook().first() }!!
        assertEquals(BookType.SHOP to "EUR", book.type to book.baseCurrency)

        // A restart: the device's own language again, then the app's stored choice applied as Android does.
        RuntimeEnvironment.setQualifiers("en-rUS-w400dp-h1000dp")
        // With no scenario this only changes the configuration, so the next launch starts in the
        // stored language.
        followAppLocales()
        launch().use {
            compose.waitForTag("pager")
            // No start button means the restart went straight to the book instead of the first-run
            // screen.
            assertEquals(0, compose.onAllNodesWithTag("start").fetchSemanticsNodes().size)
            waitForText(app.getString(R.string.entry_save))
            assertEquals("ar", app.resources.configuration.locales[0].language)
        }
    }

    @Test
    fun aDatabaseThatFailsToOpenShowsStartFailed() {
        // Writes a database file with a settings table and a schema_version row before the app
        // starts, so the app finds an existing file at its database path.
        app.getDatabasePath("garnotec.db").apply { parentFile!!.mkdirs() }.let { file ->
            SQLiteDatabase.openOrCreateDatabase(file, null).use {
                it.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)")
                it.execSQL("INSERT INTO settings VALUES ('schema_version', '99')")
            }
        }
        launch().use { waitForText(app.getString(R.string.app_start_failed)) }
    }
}
