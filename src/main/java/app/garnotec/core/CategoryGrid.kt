package app.garnotec.core

/**
 * The pure layout rule behind the category grid: up to fitColumns
 * categories fill one row; more fill two rows of (count + 1) / 2 columns,
 * which scroll when wider than fitColumns.
 */
data class CategoryGrid(
    val rows: Int,
    val columns: Int,
    /** Sub-cap counts wrap as one row — no hint needed, the view is complete. */
    val scrolls: Boolean,
    /** Half a column is cut off when the grid scrolls. */
    val columnsShown: Double,
)

/**
 * With fitColumns 4, a count of 7 gives 2 rows of 4 without scrolling. A count of 11 gives 6
 * columns that scroll, with 3.5 shown.
 */
fun categoryGrid(count: Int, fitColumns: Int): CategoryGrid = when {
    /**
     * Zero or negative counts give an empty grid that never scrolls.
     */
    count <= 0 -> CategoryGrid(0, 0, false, fitColumns.toDouble())
    count <= fitColumns -> CategoryGrid(1, count, false, fitColumns.toDouble())
    else ->
        CategoryGrid(2, (count + 1) / 2, (count + 1) / 2 > fitColumns,
            if ((count + 1) / 2 > fitColumns) fitColumns - 0.5 else fitColumns.toDouble())
}
