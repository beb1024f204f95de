package app.garnotec.android.data

import com.brilefen.db.SqlCursor
import com.brilefen.db.getLong
import com.brilefen.db.getString
import com.brilefen.db.getStringOptional
import com.brilefen.db.internal.BrileFenTransaction

/**
 * Every category query starts from this, so toCategory always finds the same columns. The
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
internal suspend fun BrileFenTransaction.requireCategory(categoryId: String): Category =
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
