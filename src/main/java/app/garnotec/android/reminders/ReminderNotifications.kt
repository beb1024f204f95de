package app.garnotec.android.reminders

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationManagerCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import app.garnotec.android.R
import app.garnotec.android.data.PlannedReminder
import app.garnotec.android.data.ReminderQueue

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

const val REMINDER_CHANNEL_ID = "cheque_reminders"
const val EXTRA_CHEQUE_ID = "app.garnotec.android.cheque_id"

private const val WORK_TAG = "cheque-reminder"
private const val NAME_TAG_PREFIX = "name:"
/**
 * These keys name the input data that ReminderWorker reads.
 */
internal const val KEY_CHEQUE_ID = "chequeId"
internal const val KEY_NAME = "name"
internal const val KEY_TITLE = "title"
internal const val KEY_BODY = "body"
internal const val KEY_AT_EPOCH_MS = "atEpochMs"

/** Registers the single cheque-reminder channel. */
fun ensureReminderChannel(context: Context) {
    val manager = context.getSystemService(NotificationManager::class.java)!!
    val name = context.getString(R.string.reminders_channel)
    // Creating a channel that already exists only updates its name, so calling this before each
    // notification is harmless.
    manager.createNotificationChannel(
        NotificationChannel(REMINDER_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT),
    )
}

/**
 * Holds each reminder as unique one-time work for [ReminderWorker], named after the reminder and
 * tagged with [WORK_TAG] plus a name tag, since WorkManager does not report a work's unique name.
 */
class WorkManagerReminderQueue(private val context: Context) : ReminderQueue {
    private val workManager get() = WorkManager.getInstance(context)

    @Throws(InterruptedException::class, ExecutionException::class)
    override fun pendingNames(): Set<String> =
        workManager.getWorkInfosByTag(WORK_TAG).get()
            .filterNot { it.state.isFinished }
            .flatMap { info -> info.tags.filter { it.startsWith(NAME_TAG_PREFIX) } }
            .map { it.removePrefix(NAME_TAG_PREFIX) }
            .toSet()

    override fun schedule(reminder: PlannedReminder) {
        // The text is written as it should read on the day the reminder fires.
        val text = reminderText(context, reminder, reminder.at.atZone(ZoneId.systemDefault()).toLocalDate())
        val request = OneTimeWorkRequestBuilder<ReminderWorker>()
            .setInitialDelay(Duration.between(Instant.now(), reminder.at).toMillis(), TimeUnit.MILLISECONDS)
            .addTag(WORK_TAG)
            .addTag(NAME_TAG_PREFIX + reminder.name)
            .setInputData(
                workDataOf(
                    KEY_CHEQUE_ID to reminder.cheque.id,
                    KEY_NAME to reminder.name,
                    KEY_TITLE to text.title,
                    KEY_BODY to text.body,
                    KEY_AT_EPOCH_MS to reminder.at.toEpochMilli(),
                ),
            )
            .build()
        // Replacing keeps the queued text current after an edit or a rename.
        workManager.enqueueUniqueWork(reminder.name, ExistingWorkPolicy.REPLACE, request)
    }

    override fun cancel(name: String) {
        workManager.cancelUniqueWork(name)
    }

    override fun notificationsAllowed(): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()
}
