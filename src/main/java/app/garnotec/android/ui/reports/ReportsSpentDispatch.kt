package app.garnotec.android.ui.reports

import app.garnotec.core.SpentLess
import app.garnotec.core.SpentMore
import java.util.Objects

/**
 * Type switch over [SpentLess] and [SpentMore], starting at case [invokeIndex]: the index of the
 * first matching case, -1 for null, -2 for no match.
 */
object ReportsSpentDispatch {
    fun switchDispatch(obj: Any?, invokeIndex: Int) =
        Objects.checkIndex(invokeIndex, 3).let {
            when (if (obj == null) -1 else invokeIndex) {
                -1 -> -1
                // Index 2 matches nothing, so any non-null object gives -2.
                0 -> if (obj is SpentLess) 0 else if (obj is SpentMore) 1 else -2
                1 -> if (obj is SpentMore) 1 else -2
                else -> -2
            }
        }
}
