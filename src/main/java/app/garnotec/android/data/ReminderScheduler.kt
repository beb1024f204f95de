/*
 * Turns open cheques into named reminders and brings a reminder queue in line with them.
 * plannedReminders asks reminderTimes for each cheque's times and tags each one as on-day or
 * before. remindersDueToday names the reminders whose date is today. syncQueue cancels queued
 * names found in neither set, then schedules every planned reminder. reconcileQuietly runs a
 * scheduler's reconcile and logs ordinary failures instead of rethrowing them.
 */
package app.garnotec.android.data

import android.util.Log
import app.garnotec.core.reminderTimes
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException

/**
 * Keeps reminders queued for open cheques.
 */
interface ReminderScheduler {
    /** Bring the queued reminders in line with the open cheques. */
    suspend fun reconcile()

    /** Whether the OS-level permission is granted. */
    fun notificationsAllowed(): Boolean
}

/**
 * Cancellation is rethrown so the calling coroutine still stops; any other exception is only
 * logged.
 */
suspend fun reconcileQuietly(scheduler: ReminderScheduler) {
    try {
        scheduler.reconcile()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("ReminderScheduler", "reconcile failed", e)
    }
}

/**
 * The name is fixed for each cheque and moment, so cheque 42's early reminder is always
 * cheque-reminder:42:BEFORE.
 */
fun reminderName(chequeId: String, moment: ReminderMoment): String = "cheque-reminder:$chequeId:${moment.name}"

/**
 * A time counts as ON_DAY only when its local date in zone, printed as ISO text, equals dueOn
 * exactly.
 */
fun plannedReminders(cheques: List<ReminderCheque>, now: Instant, zone: ZoneId): List<PlannedReminder> = cheques.flatMap { cheque ->
    reminderTimes(cheque.dueOn, cheque.remindDaysBefore, now, zone.id).map { time ->
        val moment =
            if (time.atZone(zone).toLocalDate().toString() == cheque.dueOn) ReminderMoment.ON_DAY else ReminderMoment.BEFORE
        PlannedReminder(reminderName(cheque.id, moment), cheque, moment, time)
    }
}

fun remindersDueToday(cheques: List<ReminderCheque>, now: Instant, zone: ZoneId): Set<String> {
    val today = now.atZone(zone).toLocalDate()
    return cheques.flatMap { cheque ->
        val due = LocalDate.parse(cheque.dueOn)
        // With remindDaysBefore 3 this is three days before the due date; the check for more than
        // zero stops a zero from naming BEFORE on the due day.
        val remindBefore = due.minusDays(cheque.remindDaysBefore.toLong())
        listOfNotNull(
            if (due == today) reminderName(cheque.id, ReminderMoment.ON_DAY) else null,
            if (cheque.remindDaysBefore > 0 && remindBefore == today) {
                reminderName(cheque.id, ReminderMoment.BEFORE)
            } else {
                null
            },
        )
    }.toSet()
}

@Throws(InterruptedException::class, ExecutionException::class)
fun syncQueue(
    queue: ReminderQueue,
    planned: List<PlannedReminder>,
    dueToday: Set<String> = emptySet(),
) {
    val keep = planned.map { it.name }.toSet() + dueToday
    // Names due today are kept even when the planned list lacks them.
    queue.pendingNames().filterNot(keep::contains).forEach(queue::cancel)
    // Scheduling runs after cancelling and covers every planned reminder, including ones already
    // queued.
    planned.forEach(queue::schedule)
}
