package app.garnotec.core

import java.time.DateTimeException
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

/**
 * The instants at which a bill's reminders should fire: one [daysBefore] days ahead and one on the day, each at
 * 9:00 in [timeZone], deduplicated and ordered, and only the upcoming ones — a reminder strictly after [now]. A
 * non-positive [daysBefore] collapses to the due-day reminder alone.
 *
 * A DST transition could make 09:00 nonexistent, so each is resolved through
 * [java.time.ZonedDateTime], which rolls a gap forward to the resulting instant rather than throwing.
 */
fun reminderTimes(dueOn: String, daysBefore: Int, now: Instant, timeZone: String): List<Instant> {
    // An unparseable date or an unknown zone yields no reminders rather than an error.
    val due = parseCalendarDate(dueOn) ?: return emptyList()
    // ZoneId.of throws DateTimeException for malformed or unknown zone ids.
    val zone = try {
        ZoneId.of(timeZone)
    } catch (e: DateTimeException) {
        return emptyList()
    }
    // A zero or negative daysBefore makes both dates equal, and distinct keeps one. For example, a
    // due date of the 10th with 3 days gives the 7th and the 10th.
    val days = listOf(due.minusDays(daysBefore.coerceAtLeast(0).toLong()), due).distinct()
    return days
        .map { day -> day.atTime(NINE_AM).atZone(zone).toInstant() }
        .filter { it > now }
        .sorted()
}

private val NINE_AM = LocalTime.of(9, 0)
