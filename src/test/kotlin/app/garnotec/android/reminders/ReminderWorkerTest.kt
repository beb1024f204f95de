/*
 * Drives WorkManagerReminderQueue under the WorkManager test helper. runReminder schedules an
 * on-day PlannedReminder for a cheque due today, marks its initial delay as met, waits for the
 * work to finish and returns the notifications held by Robolectric's NotificationManager shadow.
 * One test expects a single notification whose channel, title, body and tap intent match
 * reminderText and the cheque id. The other dates the reminder a day back and expects none.
 */
package app.garnotec.android.reminders

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.garnotec.android.data.PlannedReminder
import app.garnotec.android.data.ReminderCheque
import app.garnotec.android.data.ReminderMoment
import app.garnotec.android.data.reminderName
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** B3: the queued work runs ReminderWorker, which posts the cheque's text on its own day only. */
@RunWith(RobolectricTestRunner::class)
class ReminderWorkerTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * The due date is today, so a reminder run today falls on its day; 12_500 is the amount in
     * minor units.
     */
    private val cheque = ReminderCheque("c1", "Sami", "received", "USD", 12_500, LocalDate.now().toString(), 0)

    @Before
    fun setUp() {
        // The test WorkManager must be set up before runReminder calls WorkManager.getInstance;
        // SynchronousExecutor runs WorkManager's own tasks inline.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    private fun runReminder(at: Instant): List<Notification> {
        // The name comes from reminderName, so getWorkInfosForUniqueWork below finds the one work
        // the queue enqueued under it.
        val reminder = PlannedReminder(reminderName(cheque.id, ReminderMoment.ON_DAY), cheque, ReminderMoment.ON_DAY, at)
        WorkManagerReminderQueue(context).schedule(reminder)
        val workManager = WorkManager.getInstance(context)
        val id = workManager.getWorkInfosForUniqueWork(reminder.name).get().single().id
        // setInitialDelayMet lets the work run now, whatever delay it was queued with.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(id)
        // The CoroutineWorker finishes on its own dispatcher.
        runBlocking { workManager.getWorkInfoByIdFlow(id).first { it!!.state.isFinished } }
        return shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    }

    @Test
    fun postsTheChequeTextOnItsDay() {
        val at = Instant.now()
        val posted = runReminder(at).single()
        // Builds the expected title and body for the same cheque and moment, with today's date.
        val text = reminderText(context, PlannedReminder("", cheque, ReminderMoment.ON_DAY, at), LocalDate.now())
        assertEquals(REMINDER_CHANNEL_ID, posted.channelId)
        assertEquals(text.title, posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(text.body, posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Its tap opens the cheque (ReminderTapTest follows it into the app).
        assertEquals(cheque.id, shadowOf(posted.contentIntent).savedIntent.getStringExtra(EXTRA_CHEQUE_ID))
    }

    @Test
    fun postsNothingOnAnotherDay() {
        // The reminder is dated yesterday while the cheque is due today, so the worker posts
        // nothing.
        assertTrue(runReminder(Instant.now().minus(Duration.ofDays(1))).isEmpty())
    }
}
