/*
 * Seeds a book, a person named Sami and a received cheque due in three days through Services on
 * the app's own database. It then launches MainActivity with the cheque id in EXTRA_CHEQUE_ID and
 * waits for the person page to show that name. The seeding finishes before the launch, so the
 * cheque already exists when the activity reads the extra.
 */
package app.garnotec.android.reminders

import android.content.Intent
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.garnotec.android.GarnotecApp
import app.garnotec.android.MainActivity
import app.garnotec.android.data.BookType
import app.garnotec.android.data.ChequeAbout
import app.garnotec.android.ui.Services
import app.garnotec.core.ChequeDirection
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** B4: the reminder's tap intent starts the app on the cheque's person page. */
@RunWith(AndroidJUnit4::class)
class ReminderTapTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun theReminderIntentOpensTheChequesPersonPage() {
        val app = ApplicationProvider.getApplicationContext<GarnotecApp>()
        // runBlocking returns the id that create yields, which becomes the extra the activity is
        // launched with.
        val chequeId = runBlocking {
            val services = Services.create(app, app.database.await())
            val book = services.books.createBook(BookType.HOME, "USD", "book.default_name.home")
            val person = services.people.create(book.id, "Sami")
            // Three days ahead keeps the due date in the future on whatever day the test runs.
            val dueOn = LocalDate.now().plusDays(3).toString()
            services.cheques.create(book.id, person.id, ChequeDirection.RECEIVED, "USD", 10_000, dueOn, ChequeAbout.ExistingDebt)
        }
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra(EXTRA_CHEQUE_ID, chequeId))
        // waitUntil polls for up to 60 000 ms; the next line's onNodeWithTag needs exactly one
        // person-name node.
        rule.waitUntil(60_000) { rule.onAllNodesWithTag("person-name").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("person-name").assertTextEquals("Sami")
    }
}
