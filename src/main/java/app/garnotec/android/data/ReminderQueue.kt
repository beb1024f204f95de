package app.garnotec.android.data

import java.util.concurrent.ExecutionException

/**
 * The thing that holds reminders until their time. [pendingNames] reports the
 * names of the reminders currently queued.
 */
interface ReminderQueue {
    /**
     * Declared so Java callers must handle an interrupted or failed lookup of pending names.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun pendingNames(): Set<String>
    fun schedule(reminder: PlannedReminder)
    fun cancel(name: String)

    /** Whether notifications are allowed at the OS level. */
    fun notificationsAllowed(): Boolean
}
