/*
 * Checks that creating a cheque through the app's Services queues one unique WorkManager job per
 * ReminderMoment, and that deleting the cheque cancels them. startManifestProviders sets up
 * WorkManager before MainActivity launches. endProcess in the @After method clears those
 * instances, so a later test starts without them.
 */
package app.garnotec.android.data

import android.content.ComponentName
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.garnotec.android.GarnotecApp
import app.garnotec.android.MainActivity
import app.garnotec.android.endProcess
import app.garnotec.android.startManifestProviders
import app.garnotec.android.ui.Services
import app.garnotec.core.ChequeDirection
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** B2: a cheque recorded in the running app queues its reminders as named WorkManager work, and deleting it cancels them. */
@RunWith(RobolectricTestRunner::class)
class DatabaseReminderSchedulerTest {
    private val app = ApplicationProvider.getApplicationContext<GarnotecApp>()

    @After
    fun endTheProcess() = endProcess()

    @Test
    fun aRecordedChequeQueuesItsRemindersAndDeletingItCancelsThem() {
        // WorkManager comes only from the manifest's InitializationProvider, as the process starts on a device.
        startManifestProviders()
        ActivityScenario.launch<MainActivity>(Intent.makeMainActivity(ComponentName(app, MainActivity::class.java))).use {
            // A separate Services over the app's database records the data while the activity is
            // running.
            val services = runBlocking { Services.create(app, app.database.await()) }
            val id = runBlocking {
                val book = services.books.createBook(BookType.HOME, "USD", "book")
                val person = services.people.create(book.id, "Sami")
                // The due date is three days ahead and the reminder is set one day before it,
                // which puts the reminder day two days from now.
                val dueOn = LocalDate.now().plusDays(3).toString()
                services.cheques.create(
                    book.id, person.id, ChequeDirection.RECEIVED, "USD", 10_000, dueOn, ChequeAbout.ExistingDebt,
                    remindDaysBefore = 1,
                )
            }
            val workManager = WorkManager.getInstance(app)
            // Each moment's unique work name is built from the cheque id; single() fails the test
            // if a name has no work or more than one.
            fun states() = ReminderMoment.entries.map {
                workManager.getWorkInfosForUniqueWork(reminderName(id, it)).get().single().state
            }
            assertEquals(listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.ENQUEUED), states())
            // withDebt = false deletes only the cheque; the same named works are then found again
            // in the CANCELLED state.
            runBlocking { services.cheques.delete(id, withDebt = false) }
            assertEquals(listOf(WorkInfo.State.CANCELLED, WorkInfo.State.CANCELLED), states())
        }
    }
}
