/*
 * Bundles what a cheque sheet needs to offer its choices; categoriesFor turns the stored
 * categories into the list for one direction, ranked by categoryOrder using usage.
 */
package app.garnotec.android.ui.cheques

import app.garnotec.android.data.Category
import app.garnotec.android.data.offeredCategories
import app.garnotec.core.ChequeDirection
import app.garnotec.core.PersonDebt
import app.garnotec.core.categoryOrder

class ChequeSheetData(
    val categories: List<Category>,
    val usage: Map<String, Int>,
    val debts: List<PersonDebt>,
    val lastDirection: ChequeDirection?,
    val banks: List<String>,
    val hasPeople: Boolean,
    val keeping: String?,
) {
    fun categoriesFor(direction: ChequeDirection): List<Category> {
        // Any direction other than RECEIVED falls to the money-out side.
        val side = if (direction == ChequeDirection.RECEIVED) "money_in" else "money_out"
        val offered = offeredCategories(categories, side, keeping)
        val order = categoryOrder(offered.map { it.id }, usage)
        // Looks each ranked id back up in offered; first throws if categoryOrder returns an id not
        // in that list.
        return order.map { id -> offered.first { it.id == id } }
    }
}
