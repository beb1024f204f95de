/*
 * Checks Migrations through Database.open under Robolectric. A newly opened database stores a
 * schema_version equal to the number of entries in Migrations.versions, and its
 * cheques.category_id and categories.name columns can be read. A stored version that is fractional
 * or higher than the supported one makes the next open fail with an IllegalStateException.
 */
package app.garnotec.android.data

import android.app.Application
import com.powersync.db.getString
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MigrationsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aFreshDatabaseGetsEveryVersion() = runBlocking<Unit> {
        val db = Database.open(context, "fresh.db")
        val version = db.get("SELECT value FROM settings WHERE key = 'schema_version'") { it.getString("value") }
        assertEquals(Migrations.versions.size.toString(), version)
        // v4's column and v6's are in place
        db.getAll("SELECT category_id FROM cheques") { it.getString("category_id") }
        db.getAll("SELECT name FROM categories") { it.getString("name") }
        db.close()
    }

    @Test
    fun aStoredVersionThatIsNotAWholeNumberOrIsNewerIsRefused() = runBlocking<Unit> {
        // Each pair is a stored value and the fragment the refusal message must contain; "7"
        // counts as newer only while Migrations.versions has fewer than seven entries.
        for ((stored, message) in listOf("1.5" to "not a whole number", "7" to "newer than this app supports")) {
            val db = Database.open(context, "stored.db")
            db.execute("UPDATE settings SET value = ? WHERE key = 'schema_version'", listOf(stored))
            db.close()
            val failure = runCatching { Database.open(context, "stored.db") }.exceptionOrNull()
            assertTrue("$failure", failure is IllegalStateException && message in failure.message.orEmpty())
            // Deleting the file lets the next pair start from a new database rather than the one
            // just refused.
            context.deleteDatabase("stored.db")
        }
    }
}
