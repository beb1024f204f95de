package app.garnotec.core

import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Locale

/** `YYYY-MM-DD`. */
private val calendarDatePattern: Regex = Regex("""([0-9]{4})-([0-9]{2})-([0-9]{2})""")

/**
 * `YYYY-MM-DDTHH:MM:SS` plus an optional `.fraction` and a mandatory `Z`; the capture groups are
 * the calendar date, the hour, minute and second, and the raw fraction digits.
 */
private val timestampPattern: Regex =
    Regex("""([0-9]{4}-[0-9]{2}-[0-9]{2})T([0-9]{2}):([0-9]{2}):([0-9]{2})(?:\.([0-9]{1,9}))?Z""")

/**
 * Parses a `YYYY-MM-DD` calendar date, returning null when the shape is wrong or the date is not on
 * the calendar.
 */
public fun parseCalendarDate(text: String): LocalDate? {
    // matchEntire needs the whole text to fit, so surrounding spaces or a trailing time are
    // rejected.
    val match = calendarDatePattern.matchEntire(text) ?: return null
    val (year, month, day) = match.destructured
    return try {
        LocalDate.of(year.toInt(), month.toInt(), day.toInt())
    } catch (e: DateTimeException) {
        // Not a legal calendar date (e.g. 2026-02-30). Reject rather than letting the value pass
        // the shape check and re-serialise as a different day.
        null
    }
}

/** The current instant, formatted by [formatTimestamp]. */
public fun timestampNow(): String {
    return formatTimestamp(Instant.now())
}

/**
 * Canonical `YYYY-MM-DDTHH:MM:SS.fffZ` (UTC), every field zero-padded.
 *
 * Nanos are rounded half-up to whole microseconds inside epoch-microsecond space, then floored to
 * milliseconds and seconds with Math.floorDiv(), so a rounding carry reaches the seconds as a plain
 * division step and negative epochs stay correct (pure).
 */
public fun formatTimestamp(instant: Instant): String {
    // Nanos -> whole microseconds, rounding half-up, still inside epoch-microsecond space...
    val microsSinceEpoch =
        instant.epochSecond * 1_000_000L + (instant.nano + 500) / 1_000
    // ...so millis derive by floor division: a rounding carry reaches the next second cleanly.
    val millisSinceEpoch = Math.floorDiv(microsSinceEpoch, 1_000L)
    // Example: epochSecond 5 with nano 999_999_600 rounds to 6_000_000 micros, giving 6_000
    // millis, second 6 and milli 0.
    val seconds = Math.floorDiv(millisSinceEpoch, 1_000L)
    // This is always 0..999 because floorDiv rounds down. For example, millis -1 gives seconds -1
    // and milli 999, which is 1969-12-31T23:59:59.999Z.
    val milli = (millisSinceEpoch - seconds * 1_000L).toInt()
    val value = LocalDateTime.ofEpochSecond(seconds, 0, ZoneOffset.UTC)
    // Locale.ROOT keeps ASCII digits whatever the default locale is.
    return "%04d-%02d-%02dT%02d:%02d:%02d.%03dZ".format(
        Locale.ROOT,
        value.year,
        value.monthValue,
        value.dayOfMonth,
        value.hour,
        value.minute,
        value.second,
        milli,
    )
}

/**
 * Parses a UTC `YYYY-MM-DDTHH:MM:SS[.fraction]Z` instant, returning null for anything else. The
 * fraction may have one to nine digits; only milliseconds are kept (pure).
 */
public fun parseTimestamp(text: String): Instant? {
    val match = timestampPattern.matchEntire(text) ?: return null
    // An unmatched optional group destructures as an empty string, so fraction is "" when absent.
    val (dateText, hour, minute, second, fraction) = match.destructured
    // Reject impossible calendar dates (e.g. 2026-02-30) instead of re-serialising a silently
    // shifted day later.
    val date = parseCalendarDate(dateText) ?: return null
    // Short fractions are right-padded ("05" -> 50 ms) and longer ones truncated ("9876" -> 987);
    // a missing fraction becomes 0.
    val milli = fraction.padEnd(3, '0').take(3).toInt()
    // Hour 24, minute 60 or second 60 pass the pattern but throw here, so they yield null.
    return try {
        LocalDateTime.of(
            date.year, date.month, date.dayOfMonth,
            hour.toInt(), minute.toInt(), second.toInt(),
        ).toInstant(ZoneOffset.UTC).plusMillis(milli.toLong())
    } catch (e: DateTimeException) {
        null
    }
}
