package app.garnotec.android.data

import app.garnotec.core.MoneyDirection
import app.garnotec.core.cleanCategoryName
import app.garnotec.core.timestampNow
import com.powersync.PowerSyncDatabase
import com.powersync.PowerSyncException
import com.powersync.db.SqlCursor
import com.powersync.db.getLong
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import com.powersync.db.internal.PowerSyncTransaction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Every category query selects these columns, so toCategory always finds the same ones. The
 * is_removed expression gives SQLite's integer 0 or 1, which is why toCategory compares a Long
 * with 1L. Removed rows are selected as well: requireCategory returns them, and offeredCategories
 * drops them except the one passed as keeping.
 */
private const val CATEGORY_SELECT =
    "SELECT id, key, name, direction, sort, deleted_at IS NOT NULL AS is_removed FROM categories"

/** The key of a user-made category, as opposed to the preset keys in [defaultCategoryKeys]. */
private const val CUSTOM_KEY = "custom"

/** The preset category keys per book type, by direction. */
val defaultCategoryKeys: Map<BookType, Map<String, List<String>>> = mapOf(
    BookType.HOME to mapOf(
        "money_out" to listOf("food", "transport", "bills", "rent", "health", "kids", "clothes", "other"),
        "money_in" to listOf("salary", "other_in"),
    ),
    BookType.SHOP to mapOf(
        "money_out" to listOf("purchases", "rent", "salaries", "bills", "transport", "other"),
        "money_in" to listOf("sales", "other_in"),
    ),
)

/** Maps a row selected with [CATEGORY_SELECT] to a [Category]; a removed row is one with `deleted_at` set. */
internal fun SqlCursor.toCategory() = Category(
    id = getString("id"),
    key = getString("key"),
    direction = getString("direction"),
    sort = getLong("sort").toInt(),
    name = getStringOptional("name"),
    isRemoved = getLong("is_removed") == 1L,
)

/** Reads a category by id, removed ones included; fails if there is none. */
internal suspend fun PowerSyncTransaction.requireCategory(categoryId: String): Category =
    requireNotNull(
        getOptionalAsync(
            "$CATEGORY_SELECT WHERE id = ?",
            parameters = listOf(categoryId),
            mapper = { it.toCategory() },
        ),
    ) { "no category $categoryId" }

/**
 * The categories of [direction] that can be picked: all that are not removed, plus the removed one with id
 * [keeping], if given.
 */
fun offeredCategories(all: List<Category>, direction: String, keeping: String? = null): List<Category> =
    all.filter { category ->
        category.direction == direction && (!category.isRemoved || category.id == keeping)
    }

class BookRepository(private val database: PowerSyncDatabase) {
  suspend fun createBook(type: BookType, baseCurrency: String, nameKey: String): Book {
    val deviceId = deviceId(database)
    val now = timestampNow()
    val book = Book(java.util.UUID.randomUUID().toString(), nameKey, type, baseCurrency)
    // The book, its default categories and the current-book setting are written in one
    // transaction.
    database.writeTransactionAsync { tx ->
      tx.executeAsync(
        sql = "INSERT INTO books (id, name, type, base_currency, created_at, updated_at, device_id) VALUES (?, ?, ?, ?, ?, ?, ?)",
        parameters = listOf(book.id, book.name, type.raw, baseCurrency, now, now, deviceId),
      )
      // getValue throws if the type has no default keys; each direction's sort starts at 0 in list
      // order.
      for ((direction, keys) in defaultCategoryKeys.getValue(type)) {
        keys.forEachIndexed { index, key ->
          tx.executeAsync(
            sql = "INSERT INTO categories (id, book_id, key, direction, sort, created_at, updated_at, device_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
            parameters = listOf(java.util.UUID.randomUUID().toString(), book.id, key, direction, index, now, now, deviceId),
          )
        }
      }
      // Make the new book current in the same transaction.
      tx.executeAsync(
        sql = "INSERT OR REPLACE INTO settings (key, value) VALUES ('current_book_id', ?)",
        parameters = listOf(book.id),
      )
    }
    // Built before the write, not re-read from the database.
    return book
  }

  /** The current book (stored id), or null until one is created/selected. */
  fun currentBook(): Flow<Book?> = database.watch(
    sql = "SELECT b.id, b.name, b.type, b.base_currency FROM books b\n" +
      "JOIN settings s ON s.key = 'current_book_id' AND s.value = b.id\nWHERE b.deleted_at IS NULL",
  ) { cursor ->
    Book(
      id = cursor.getString("id"),
      name = cursor.getString("name"),
      type = BookType.entries.first { it.raw == cursor.getString("type") },
      baseCurrency = cursor.getString("base_currency"),
    )
  }.map { it.firstOrNull() }

  /** Currencies this book has entries or cheques in. */
  @Throws(PowerSyncException::class)
  fun currenciesEverUsed(bookId: String): Flow<List<String>> = database.watch(
    sql = "SELECT currency FROM entries WHERE book_id = ?\nUNION\nSELECT currency FROM cheques " +
      "WHERE book_id = ?\nORDER BY currency",
    parameters = listOf(bookId, bookId),
  ) { it.getString("currency") }

  /**
   * Removed categories are still listed, flagged by is_removed; custom ones sort first because
   * their sort is negative.
   */
  fun categories(bookId: String): Flow<List<Category>> = database.watch(
    sql = "SELECT id, key, name, direction, sort, deleted_at IS NOT NULL AS is_removed " +
      "FROM categories WHERE book_id = ? ORDER BY direction, sort",
    parameters = listOf(bookId),
  ) { it.toCategory() }

  /**
   * Adds a custom category as the FIRST entry of its kind (sort = min - 1).
   * An empty cleaned name is rejected.
   */
  suspend fun addCategory(bookId: String, direction: MoneyDirection, name: String): Category {
    val safeName = cleanCategoryName(name)
    // Rejected before any transaction is opened.
    require(safeName.isNotEmpty()) { "a category name cannot be empty" }
    val categoryId = java.util.UUID.randomUUID().toString()
    val now = timestampNow()
    val deviceId = deviceId(database)

    return database.writeChecked { tx ->
      val live = tx.getOptionalAsync(
        sql = "SELECT 1 AS found FROM books WHERE id = ? AND deleted_at IS NULL",
        parameters = listOf(bookId),
        mapper = { it.getLong("found") },
      )
      // A missing or soft-deleted book is rejected before anything is inserted.
      require(live != null) { "book $bookId is not a live book" }
      tx.executeAsync(
        sql = "INSERT INTO categories (id, book_id, key, name, direction, sort, created_at, updated_at, device_id)\n" +
          "SELECT ?, ?, 'custom', ?, ?, COALESCE(MIN(sort), 0) - 1, ?, ?, ?\n" +
          "FROM categories WHERE book_id = ? AND direction = ?",
        parameters = listOf(categoryId, bookId, safeName, direction.raw, now, now, deviceId, bookId, direction.raw),
      )
      // Read back so the returned category carries the sort computed in SQL.
      tx.requireCategory(categoryId)
    }
  }

  /** Soft-removes a custom category that is still offered. */
  suspend fun removeCategory(categoryId: String) {
    val now = timestampNow()
    database.writeChecked { tx ->
      val category = tx.requireCategory(categoryId)
      require(category.key == "custom" && !category.isRemoved) {
        "category $categoryId is not a custom category that is offered"
      }
      tx.executeAsync(
        sql = "UPDATE categories SET deleted_at = ?, updated_at = ? WHERE id = ?",
        parameters = listOf(now, now, categoryId),
      )
      // Re-read to confirm the update reached the row.
      val removed = tx.requireCategory(categoryId)
      check(removed.isRemoved) { "category $categoryId was not removed" }
    }
  }

  /** Restores a removed custom category back to the top of its kind. */
  suspend fun restoreCategory(categoryId: String): Category {
    val now = timestampNow()
    return database.writeChecked { tx ->
      val category = tx.requireCategory(categoryId)
      require(category.key == "custom" && category.isRemoved) {
        "category $categoryId is not a removed custom category"
      }
      // The MIN subquery also counts removed rows and this row itself, so it is never NULL; a
      // minimum of -2 gives -3, placing the row above every other category of its kind.
      tx.executeAsync(
        sql = "UPDATE categories SET deleted_at = NULL, updated_at = ?,\n" +
          "    sort = (SELECT MIN(other.sort) FROM categories other\n" +
          "            WHERE other.book_id = categories.book_id AND other.direction = categories.direction) - 1\n" +
          "WHERE id = ?",
        parameters = listOf(now, categoryId),
      )
      val restored = tx.requireCategory(categoryId)
      check(!restored.isRemoved) { "category $categoryId was not restored" }
      restored
    }
  }
}
