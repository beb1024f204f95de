package app.garnotec.core

/**
 * One activity row in plain words — a category amount, or place and kind — never account paths.
 * [signedMinor] carries the category line touching income:/expense: with its sign flipped: money
 * in positive, money out negative. Rows without such a line carry a positive amount and a null
 * category.
 */
data class ActivityRow(
    val id: String,
    val day: String, // YYYY-MM-DD, occurredOn
    val kind: String,
    val style: ActivityStyle,
    val currency: String,
    val signedMinor: Long,
    val categoryId: String?,
    /** The cash or bank account where value moved, null when no line is cash or bank. */
    val moneyPlace: String?,
)
