package app.garnotec.core

/** A category's name, amount (minor units), and share %. */
data class CategoryRow(
    val category: String,
    val amountMinor: Long,
    val sharePercent: Int,
)
