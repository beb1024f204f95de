package app.garnotec.android.ui.shop

import app.garnotec.android.data.ChequeRecord
import app.garnotec.android.data.Person
import app.garnotec.android.ui.cheques.WINDOW_DAYS
import app.garnotec.android.ui.home.LatestItem
import app.garnotec.android.ui.home.latestItems
import app.garnotec.core.CurrencyBalance
import app.garnotec.core.LedgerEntry
import app.garnotec.core.MonthSummaryResult
import app.garnotec.core.PersonDebt
import app.garnotec.core.PlaceBalances
import app.garnotec.core.balances
import app.garnotec.core.comingUp
import app.garnotec.core.debtTotals
import app.garnotec.core.monthSummary
import app.garnotec.core.placeBalances

/** The derived read behind the Home surface: month summary, place balances, rows, latest items and held currencies. */
internal class ShopHomeModel(
    val month: MonthSummaryResult,
    val places: PlaceBalances,
    val rows: List<SummaryRow>,
    val latest: List<LatestItem>,
    val held: List<CurrencyBalance>,
)

/** The cheques window of the summary rows, the same as the Cheques tab's. */
private const val COMING_DAYS = WINDOW_DAYS

/**
 * Builds the shop Home's model: this month's summary, the drawer and bank, the debt and cheque
 * rows, the latest items and the held balances. Only the debts of the book's live people count.
 */
internal fun buildShopHomeModel(
    ledger: List<LedgerEntry>,
    cheques: List<ChequeRecord>,
    people: List<Person>,
    debts: List<PersonDebt>,
    rates: Map<String, String>,
    base: String,
    today: String,
): ShopHomeModel {
    val live = people.map { it.id }.toSet()
    val rows = summaryRows(
        debtTotals(debts.filter { it.personId in live }, base, rates),
        comingUp(cheques.map { it.toCore() }, today, COMING_DAYS, base, rates),
    )
    return ShopHomeModel(
        monthSummary(ledger, base, rates, today.take(7), today),
        placeBalances(ledger, base, rates),
        rows,
        latestItems(ledger),
        balances(ledger, base),
    )
}
