/*
 * Rebuilds the reminder plan from the database and hands it to the reminder queue. reconcile reads
 * the waiting cheques with their person's name, takes one instant and zone, and passes the same
 * list to plannedReminders and remindersDueToday before syncQueue applies both results to the
 * queue. notificationsAllowed only forwards to the queue.
 */
package app.garnotec.android.data

import com.powersync.PowerSyncDatabase
import com.powersync.db.getLong
import com.powersync.db.getString
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Plans reminders from the live waiting cheques and keeps [queue] in line with that plan.
 */
class DatabaseReminderScheduler(
    private val database: PowerSyncDatabase,
    private val queue: ReminderQueue,
) : ReminderScheduler {
    override suspend fun reconcile() {
        // Only rows with status waiting and no deleted_at are read, and the status is bound as a
        // parameter. Each row becomes a ReminderCheque, with remind_days_before narrowed from Long
        // to Int.
        val cheques = database.getAll(
            """SELECT c.id, p.name, c.direction, c.currency, c.amount_minor, c.due_on, c.remind_days_before
FROM cheques c JOIN people p ON p.id = c.person_id
WHERE c.status = ? AND c.deleted_at IS NULL""",
            listOf("waiting"),
        ) { row ->
            ReminderCheque(
                id = row.getString("id"),
                personName = row.getString("name"),
                direction = row.getString("direction"),
                currency = row.getString("currency"),
                amountMinor = row.getLong("amount_minor"),
                dueOn = row.getString("due_on"),
                remindDaysBefore = row.getLong("remind_days_before").toInt(),
            )
        }
        // Read once, so the planned list and the due-today list are both worked out against the
        // same moment and zone.
        val now = Instant.now()
        val zone = ZoneId.systemDefault()
        // The queue's lookups block, so they run off the caller's thread.
        withContext(Dispatchers.IO) {
            syncQueue(queue, plannedReminders(cheques, now, zone), remindersDueToday(cheques, now, zone))
        }
    }

    /**
     * Asks the queue directly; no database read is involved.
     */
    override fun notificationsAllowed(): Boolean = queue.notificationsAllowed()
}
