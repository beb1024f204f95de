package app.garnotec.android.ui.reports

import app.garnotec.core.SpentLess
import app.garnotec.core.SpentMore
import java.util.Objects

/**
 * Type switch over [SpentLess] and [SpentMore], starting at case [startIndex]: the index of the
 * first matching case, -1 for null, -2 for no match.
 */
object ReportsSpentDispatch {
    fun switchDispatch(value: Any?, startIndex: Int) =
        Objects.checkIndex(startIndex, 3).let {
            when (if (value == null) -1 else startIndex) {
                -1 -> -1
                // Index 2 matches nothing, so any non-null object gives -2.
                0 -> if (value is SpentLess) 0 else if (value is SpentMore) 1 else -2
                1 -> if (value is SpentMore) 1 else -2
                else -> -2
            }
        }
}
