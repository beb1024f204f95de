package app.garnotec.android.reminders

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import app.garnotec.android.MainActivity
import app.garnotec.android.R

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Fires one scheduled reminder, from the plain text carried in its input data. */
class ReminderWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Every path returns success, so WorkManager never retries a skipped or shown reminder.
     */
    override suspend fun doWork(): Result {
        // A missing time reads as 0, whose date is never today, so such work shows nothing.
        val atMillis = inputData.getLong(KEY_AT_EPOCH_MS, 0L)
        val fireDate = Instant.ofEpochMilli(atMillis)
            .atZone(ZoneId.systemDefault())
            .toLocalDate()
        // Work can be deferred: show a reminder only on its own date.
        if (LocalDate.now() != fireDate) return Result.success()

        val manager = NotificationManagerCompat.from(applicationContext)
        // Notifications may be turned off; then there is nothing to show.
        if (!manager.areNotificationsEnabled()) return Result.success()

        // From Android 8, a notification posted to a channel that does not exist is not shown.
        ensureReminderChannel(applicationContext)

        val chequeId = inputData.getString(KEY_CHEQUE_ID).orEmpty()
        // The work name keys both the tap intent and the notification id.
        val key = inputData.getString(KEY_NAME).orEmpty()

        val launch = Intent(applicationContext, MainActivity::class.java)
            .putExtra(EXTRA_CHEQUE_ID, chequeId)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Intents that differ only in extras match one PendingIntent. A per-key request code keeps
        // each cheque id apart, and UPDATE_CURRENT refreshes the extras on reuse.
        val pending = PendingIntent.getActivity(
            applicationContext,
            key.hashCode(),
            launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = NotificationCompat.Builder(applicationContext, REMINDER_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(inputData.getString(KEY_TITLE))
            .setContentText(inputData.getString(KEY_BODY))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // The same id replaces an earlier notification for this key instead of stacking.
        manager.notify(key.hashCode(), notification)
        return Result.success()
    }
}
