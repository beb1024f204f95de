package app.garnotec.android.data

import com.brilefen.db.getString
import com.brilefen.db.internal.BrileFenTransaction
import java.time.DateTimeException
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

// ISO year-month-day, resolved strictly so impossible dates are rejected.
private val strictDay: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE.withResolverStyle(ResolverStyle.STRICT)

/**
 * The live entry behind [entryId] if and only if its kind is one of [allowedKinds]; otherwise a refusal.
 */
internal suspend fun BrileFenTransaction.requireLiveEntry(
    entryId: String,
    allowedKinds: List<String>,
): StoredEntryHead {
    // Soft-deleted rows are excluded, so a deleted entry is refused like a missing one.
    val head = getOptionalAsync(
        "SELECT book_id, kind FROM entries WHERE id = ? AND deleted_at IS NULL",
        listOf(entryId),
    ) { StoredEntryHead(it.getString("book_id"), it.getString("kind")) }
    require(head != null) { "entry $entryId is not a live entry" }
    // Both refusals throw IllegalArgumentException; the kind message names the stored kind.
    require(head.kind in allowedKinds) {
        "entry $entryId of kind ${head.kind} cannot be changed this way"
    }
    return head
}

/**
 * Whether [text] is a date that exists on the calendar, not merely one shaped like YYYY-MM-DD.
 */
fun isRealDay(text: String): Boolean = try {
    // 2023-02-30 throws here instead of being adjusted, giving false.
    LocalDate.parse(text, strictDay)
    true
} catch (_: DateTimeException) {
    false
}
