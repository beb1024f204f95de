/*
 * Seeds a home book with a 900-dollar salary and a 25-dollar food expense, then opens the reports
 * tab. It checks the month's in and out figures, the chart's table view and the entries listed
 * under the food category.
 */
package app.garnotec.android.ui.reports

import androidx.compose.ui.test.assertAny
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.garnotec.android.data.BookType
import app.garnotec.android.ui.home.BookSeed
import app.garnotec.android.ui.home.bookRule
import app.garnotec.android.ui.home.waitForTag
import app.garnotec.core.MoneyDirection
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1400dp")
class ReportsScreenTest {
    @get:Rule val rule = bookRule()

    @Test
    fun monthFiguresChartTableAndCategoryEntries() {
        val seed = BookSeed(BookType.HOME)
        seed.money(MoneyDirection.MONEY_IN, "salary", 90_000, "USD")
        seed.money(MoneyDirection.MONEY_OUT, "food", 2_500, "USD")
        seed.open(rule).use {
            rule.onNodeWithTag("tab-reports").performClick()
            rule.waitForTag("month-card")
            // 90_000 and 2_500 minor units show as 900 and 25.
            rule.onNodeWithTag("report-in").assertTextContains("900", substring = true)
            rule.onNodeWithTag("report-out").assertTextContains("25", substring = true)
            rule.onNodeWithTag("chart-inout-toggle").performClick()
            // After the toggle, the chart's table is shown, and any one of its cells holding 900
            // is enough to pass.
            rule.onNodeWithTag("chart-inout-table").onChildren().assertAny(hasText("900", substring = true))
            rule.onNodeWithTag("category-row-food").performClick()
            rule.waitForTag("category-entries")
            // Entry 0 under food is the only food entry, the 25-dollar expense.
            rule.onNodeWithTag("category-entry-0").assertTextContains("25", substring = true)
        }
    }
}
