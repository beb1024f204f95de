/*
 * Stores two one-time flags as keyed rows in the settings table of a PowerSync database. Each flag
 * has a check method and a mark method that repeat the same literal key, so both methods of a pair
 * must keep that string identical or the check will never see the mark.
 */
package app.garnotec.android.data

import com.powersync.PowerSyncDatabase
import com.powersync.PowerSyncException
import com.powersync.db.getString

/** Read/write the flags living in the `settings` table. */
class SettingsRepository(private val database: PowerSyncDatabase) {
    /**
     * Returns true whenever any row exists for the key; the stored value is never compared, so any
     * value counts as shown.
     */
    suspend fun hasShownReminderPrompt(): Boolean = database.getOptional(
        sql = "SELECT value FROM settings WHERE key = ?",
        parameters = listOf("reminder_preprompt_shown"),
        mapper = { it.getString("value") },
    ) != null

    @Throws(PowerSyncException::class)
    suspend fun markReminderPromptShown() {
        // Writes "1", but only the row's presence matters to the check above.
        database.execute(
            sql = "INSERT OR REPLACE INTO settings (key, value) VALUES (?, ?)",
            parameters = listOf<Any?>("reminder_preprompt_shown", "1"),
        )
    }

    suspend fun hasRequestedNotifications(): Boolean = database.getOptional(
        sql = "SELECT value FROM settings WHERE key = ?",
        parameters = listOf("notifications_requested"),
        mapper = { it.getString("value") },
    ) != null

    suspend fun markNotificationsRequested() {
        database.execute(
            sql = "INSERT OR REPLACE INTO settings (key, value) VALUES (?, ?)",
            parameters = listOf<Any?>("notifications_requested", "1"),
        )
    }
}
