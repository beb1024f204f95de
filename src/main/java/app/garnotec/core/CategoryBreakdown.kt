package app.garnotec.core

/**
 * A category breakdown: the category rows plus their grand total in one
 * value. isConverted tells whether amounts were converted through rates.
 */
data class CategoryBreakdown(
    val rows: List<CategoryRow>,
    val totalMinor: Long,
    val isConverted: Boolean,
)
