package app.garnotec.android.data

/**
 * Keeps reminders queued for open cheques.
 */
interface ReminderScheduler {
    /** Bring the queued reminders in line with the open cheques. */
    suspend fun reconcile()

    /** Whether the OS-level permission is granted. */
    fun notificationsAllowed(): Boolean
}
