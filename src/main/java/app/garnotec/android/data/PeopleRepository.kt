package app.garnotec.android.data

import app.garnotec.core.timestampNow
import com.powersync.PowerSyncDatabase
import com.powersync.db.SqlCursor
import com.powersync.db.getLong
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import java.text.BreakIterator
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.Flow

/** Display-name → storage form. Leading/trailing whitespace, NBSP and other
 *  Unicode separators are invisible in rendered text, so they are trimmed and
 *  interior runs collapsed to one ASCII space — what duplicate detection
 *  compares must match what the user sees. */
private val WHITESPACE_RUN = Regex("[\\s\\p{Z}]+")

fun cleanPersonName(raw: String): String = raw.trim().replace(WHITESPACE_RUN, " ")

private const val MAX_NAME_LENGTH = 60

private fun graphemeCount(text: String): Int {
    val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
    iterator.setText(text)
    var count = 0
    // Each next() moves to the boundary after one grapheme until DONE, so "" counts 0 and a
    // multi-codepoint emoji counts 1.
    while (iterator.next() != BreakIterator.DONE) count++
    return count
}

/** Stored (cleaned) name is usable: non-empty and within the 60-character cap,
 *  counted as graphemes — UTF-16 length would double-count emoji and other
 *  multi-unit characters. */
fun isValidPersonName(clean: String): Boolean =
    clean.isNotEmpty() && graphemeCount(clean) <= MAX_NAME_LENGTH

/** Duplicate-detection key — lowercased after cleaning, so "  Sara  " matches
 *  "sara". */
fun personNameKey(raw: String): String = cleanPersonName(raw).lowercase()

/**
 * People are the contacts within a book. Names are unique per book by
 * normalized name (personNameKey), enforced here at write time. All
 * names pass through cleanPersonName before storing.
 */
class PeopleRepository(
  private val database: PowerSyncDatabase,
  private val reminders: ReminderScheduler,
) {
  // All people in a book, alphabetically.
  fun people(bookId: String): Flow<List<Person>> = database.watch(
    "SELECT id, name FROM people WHERE book_id = ? AND deleted_at IS NULL ORDER BY name COLLATE NOCASE",
    parameters = listOf(bookId),
  ) { r -> Person(r.getString("id"), r.getString("name")) }

  /** Up to [limit] most-recently-touched non-deleted people in a book (person creation,
   *  newest entry, newest cheque). */
  fun recentPeople(bookId: String, limit: Int = 6): Flow<List<Person>> = database.watch(
    """
    SELECT p.id, p.name FROM people p
    WHERE p.book_id = ? AND p.deleted_at IS NULL
    ORDER BY max(
        p.created_at,
        coalesce((SELECT max(created_at) FROM entries WHERE person_id = p.id AND deleted_at IS NULL), ''),
        coalesce((SELECT max(created_at) FROM cheques WHERE person_id = p.id AND deleted_at IS NULL), '')
    ) DESC
    LIMIT ?
    """.trimIndent(),
    parameters = listOf(bookId, limit),
  ) { r -> Person(r.getString("id"), r.getString("name")) }

  suspend fun create(bookId: String, name: String): Person {
    val cleaned = requireValidName(name)
    val deviceId = deviceId(database)
    // Case-insensitive duplicate check in Kotlin (SQLite can't normalize). An
    // archived (soft-deleted) match is resurrected in place rather than blocking creation.
    return database.writeChecked { tx ->
      // Deleted rows are read too, so an archived match can be found and revived instead of
      // inserted again.
      val existing = tx.getAllAsync(
        "SELECT id, name, deleted_at FROM people WHERE book_id = ?",
        parameters = listOf(bookId),
      ) { Triple(it.getString("id"), it.getString("name"), it.getStringOptional("deleted_at")) }
      // Only a live match blocks creation. Reviving an archived row while a live one exists would
      // leave two live people with the same key.
      if (existing.any { personNameKey(it.second) == personNameKey(cleaned) && it.third == null }) {
        throw IllegalArgumentException("name already used in this book: $cleaned")
      }
      val now = timestampNow()
      // Any live match already threw above, so this finds only an archived row. If several
      // archived rows share the key, the first one returned is reused. Its created_at and
      // device_id are kept, and the name takes the new spelling.
      val archived = existing.firstOrNull { personNameKey(it.second) == personNameKey(cleaned) }
      if (archived != null) {
        tx.executeAsync("UPDATE people SET name = ?, deleted_at = NULL, updated_at = ? WHERE id = ?", listOf(cleaned, now, archived.first))
        Person(archived.first, cleaned)
      } else {
        val id = UUID.randomUUID().toString()
        tx.executeAsync(
          "INSERT INTO people (id, book_id, name, created_at, updated_at, device_id) VALUES (?, ?, ?, ?, ?, ?)",
          parameters = listOf(id, bookId, cleaned, now, now, deviceId),
        )
        Person(id, cleaned)
      }
    }
  }

  suspend fun rename(personId: String, newName: String) {
    val cleaned = requireValidName(newName)
    val bookId = bookOf(personId)
    require(!isNameTaken(bookId, cleaned, exceptPersonId = personId)) { "name already used in this book: $cleaned" }
    database.execute("UPDATE people SET name = ?, updated_at = ? WHERE id = ?", listOf(cleaned, timestampNow(), personId))
    // Reminders may show the person's name, so reconcile them after a rename.
    reconcileQuietly(reminders)
  }

  /** Case-insensitive "is [name] already used by another person in this book?"
   *  (null = no person excluded). SQLite can't normalize, so scan the book roster. */
  suspend fun isNameTaken(bookId: String, name: String, exceptPersonId: String? = null): Boolean {
    // The key is computed once instead of per roster row.
    val key = personNameKey(name)
    return database.getAll(
      "SELECT id, name FROM people WHERE book_id = ? AND deleted_at IS NULL",
      parameters = listOf(bookId),
    ) { Pair(it.getString("id"), it.getString("name")) }
      .any { (id, n) -> id != exceptPersonId && personNameKey(n) == key }
  }

  /** Soft-deletes a person. Refused (returns false) while anyone still owes them money or they
   *  hold a WAITING cheque; settled parties are archived (soft-deleted), not fully deleted. */
  suspend fun softDelete(personId: String): Boolean {
    // The fixed order (date, then creation time, then id) gives the same ledger on every call.
    val debts = database.getAll(
      "SELECT id, occurred_on, kind, lines_json, due_on FROM entries WHERE person_id = ? AND deleted_at IS NULL ORDER BY occurred_on, created_at, id",
      parameters = listOf(personId),
    ) { it.toDebtLedgerRow() }.toPersonDebts()
    val waiting = database.get(
      "SELECT count(*) AS n FROM cheques WHERE person_id = ? AND status = 'waiting' AND deleted_at IS NULL",
      parameters = listOf(personId),
    ) { it.getLong("n") }
    // Refuses if any debt remains or even one waiting cheque exists. Nothing is written in that
    // case.
    if (debts.isNotEmpty() || waiting > 0) return false
    val now = timestampNow()
    // The deleted_at guard keeps the first deletion time if the row is already archived. The
    // method still returns true in that case.
    database.execute("UPDATE people SET deleted_at = ?, updated_at = ? WHERE id = ? AND deleted_at IS NULL", listOf(now, now, personId))
    return true
  }

  /** Un-archives a soft-deleted person. Throws IllegalArgumentException if the book already has
   *  a live person with the same normalized name. */
  suspend fun restore(personId: String) {
    val bookId = bookOf(personId)
    val name = database.get("SELECT name FROM people WHERE id = ?", listOf(personId)) { row: SqlCursor -> row.getString("name") }
    // No person is excluded here. An archived person is not in the live scan, but an already-live
    // person matches their own name and is refused.
    require(!isNameTaken(bookId, name)) { "name already used in this book: $name" }
    database.execute("UPDATE people SET deleted_at = NULL, updated_at = ? WHERE id = ?", listOf(timestampNow(), personId))
  }

  private suspend fun bookOf(personId: String): String = database.get(
    "SELECT book_id FROM people WHERE id = ?",
    parameters = listOf(personId),
  ) { it.getString("book_id") }

  /**
   * Returns the cleaned form so the stored name and the duplicate check always use identical text.
   */
  private fun requireValidName(raw: String): String {
    val cleaned = cleanPersonName(raw)
    require(isValidPersonName(cleaned)) { "a name is 1-60 characters" }
    return cleaned
  }

}
