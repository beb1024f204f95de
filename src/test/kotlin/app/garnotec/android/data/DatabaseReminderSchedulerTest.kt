package app.garnotec.android.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.garnotec.android.reminders.WorkManagerReminderQueue
import app.garnotec.core.ChequeDirection
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** B2: a cheque's reminders go from the cheques table to named WorkManager work and back out. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DatabaseReminderSchedulerTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun aRecordedChequeQueuesItsRemindersAndDeletingItCancelsThem() = runBlocking<Unit> {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        val db = testDatabase(this)
        val scheduler = DatabaseReminderScheduler(db, WorkManagerReminderQueue(context))
        val book = BookRepository(db).createBook(BookType.HOME, "USD", "book")
        val person = PeopleRepository(db, scheduler).create(book.id, "Sami")
        val cheques = ChequeRepository(db, scheduler)
        val dueOn = LocalDate.now().plusDays(3).toString()
        val id = cheques.create(
            book.id, person.id, ChequeDirection.RECEIVED, "USD", 10_000, dueOn, ChequeAbout.ExistingDebt,
            remindDaysBefore = 1,
        )
        val workManager = WorkManager.getInstance(context)
        fun states() = ReminderMoment.entries.map {
            workManager.getWorkInfosForUniqueWork(reminderName(id, it)).get().single().state
        }
        assertEquals(listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.ENQUEUED), states())
        cheques.delete(id, withDebt = false)
        assertEquals(listOf(WorkInfo.State.CANCELLED, WorkInfo.State.CANCELLED), states())
        db.close()
    }
}
