package app.garnotec.android.reminders

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import app.garnotec.android.R

const val REMINDER_CHANNEL_ID = "cheque_reminders"
const val EXTRA_CHEQUE_ID = "app.garnotec.android.cheque_id"

private const val WORK_TAG = "cheque-reminder"
private const val NAME_TAG_PREFIX = "name:"
/**
 * These keys match the literal keys ReminderWorker reads from its input data.
 */
private const val KEY_CHEQUE_ID = "chequeId"
private const val KEY_NAME = "name"
private const val KEY_TITLE = "title"
private const val KEY_BODY = "body"
private const val KEY_AT_EPOCH_MS = "atEpochMs"

/** Registers the single cheque-reminder channel. */
fun ensureReminderChannel(context: Context) {
    val manager = context.getSystemService(NotificationManager::class.java)
    val name = context.getString(R.string.reminders_channel)
    // Creating a channel that already exists only updates its name, so calling this before each
    // notification is harmless.
    manager.createNotificationChannel(
        NotificationChannel(REMINDER_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT),
    )
}
