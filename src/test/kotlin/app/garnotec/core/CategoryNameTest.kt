/*
 * Checks category names. cleanCategoryName trims and collapses white space, categoryNameInput caps
 * names at twenty code points, and matchingCategory finds an existing category for a typed name.
 */
package app.garnotec.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CategoryNameTest {
    @Test
    fun cleaningCollapsesWhiteSpaceRuns() {
        assertEquals("Food", cleanCategoryName("Food"))
        assertEquals("Home repairs", cleanCategoryName("  Home \t  repairs\n"))
        // After collapsing, the text is 19 a's, a space and b, which is 21 code points. The cut to
        // 20 drops b, and the result ends without the space.
        assertEquals("a".repeat(19), cleanCategoryName("a".repeat(19) + "   b"))
    }

    @Test
    fun namesAreCutAtTwentyCodePointsWithoutSplittingAnEmoji() {
        assertEquals("a".repeat(19) + "😀", categoryNameInput("a".repeat(19) + "😀b"))
        assertEquals("أكل", categoryNameInput("أكل"))
    }

    @Test
    fun aTypedNameReusesTheActiveCategoryFirst() {
        val removed = NamedCategory("1", "Food", isRemoved = true)
        val active = NamedCategory("2", "FOOD", isRemoved = false)
        // Matching ignores case and surrounding spaces, and it prefers the active category over a
        // removed one.
        assertEquals(active, matchingCategory(" food", listOf(removed, active)))
        assertEquals(removed, matchingCategory("food", listOf(removed)))
        assertNull(matchingCategory("  ", listOf(removed, active)))
    }
}
