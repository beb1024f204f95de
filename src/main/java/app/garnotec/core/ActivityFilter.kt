package app.garnotec.core

/**
 * Filters for the activity screen. [query] is free text; amounts match a text prefix of the
 * magnitude (5000 also finds 50000), never numeric ranges.
 */
data class ActivityFilter(
    val month: String? = null,
    val categoryId: String? = null,
    val direction: MoneyDirection? = null,
    val query: String = "",
)
