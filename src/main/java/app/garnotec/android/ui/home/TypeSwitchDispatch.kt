package app.garnotec.android.ui.home

import app.garnotec.core.SpentLess
import app.garnotec.core.SpentMore
import java.util.Objects

// Type switch over SpentLess / SpentMore. The index says which case
// the search starts at: 0 tests SpentLess then SpentMore, 1 tests
// SpentMore only, 2 matches nothing. -1 means null, -2 no match.
object TypeSwitchDispatch {
    @JvmStatic
    fun switchDispatch(value: Any?, startIndex: Int): Int =
        Objects.checkIndex(startIndex, 3).let { index ->
            when {
                // checkIndex runs before the null test, so a startIndex outside 0..2 throws
                // IndexOutOfBoundsException even for null.
                value == null -> -1
                index == 0 && value is SpentLess -> 0
                index <= 1 && value is SpentMore -> 1
                else -> -2
            }
        }
}
