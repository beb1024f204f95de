/*
 * Holds what a debt sheet shows: categories with usage counts, existing debts, the last choice,
 * and whether people exist.
 */
package app.garnotec.android.ui.debts

import app.garnotec.android.data.Category
import app.garnotec.android.data.LastDebtChoice
import app.garnotec.core.PersonDebt

internal class DebtSheetData(
    val categories: List<Category>,
    val usage: Map<String, Int>,
    val debts: List<PersonDebt>,
    val last: LastDebtChoice?,
    val hasPeople: Boolean,
    val keeping: String?
) {
    /**
     * Picks categories for one direction by passing the stored categories, usage counts and the
     * keeping value to debtCategories.
     */
    fun categoriesFor(direction: DebtDirection): List<Category> =
        debtCategories(categories, usage, direction, keeping)
}
