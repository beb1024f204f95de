package app.garnotec.core

/** Longest custom category name accepted by the app. */
const val CATEGORY_NAME_LIMIT = 20

private val categoryNameSpaces =
    Regex("\\s+")

/** Limit typed custom names to 20 Unicode code points without splitting an emoji. */
fun categoryNameInput(typed: String): String {
    if (typed.codePointCount(0, typed.length) <= CATEGORY_NAME_LIMIT) return typed
    return typed.substring(0, typed.offsetByCodePoints(0, CATEGORY_NAME_LIMIT))
}

/** Normalize a typed category name for saving, keeping the name's case. */
fun cleanCategoryName(typed: String): String =
    categoryNameInput(typed.replace(categoryNameSpaces, " ").trim()).trimEnd()

/**
 * Find the existing category a typed name should reuse. Prefers an active
 * category over a removed one with the same name.
 */
fun matchingCategory(typed: String, among: List<NamedCategory>): NamedCategory? {
    val normalized = normalizeSearchText(typed)
    if (normalized.isEmpty()) return null
    val sameName = among.filter { normalizeSearchText(it.shownName) == normalized }
    return sameName.firstOrNull { !it.isRemoved } ?: sameName.firstOrNull()
}
