package app.garnotec.android.ui.shop

import app.garnotec.android.ui.home.LatestItem
import app.garnotec.core.CurrencyBalance
import app.garnotec.core.MonthSummaryResult
import app.garnotec.core.PlaceBalances

/** The derived read behind the Home surface: month summary, place balances, rows, latest items and held currencies. */
internal class ShopHomeModel(
    val month: MonthSummaryResult,
    val places: PlaceBalances,
    val rows: List<SummaryRow>,
    val latest: List<LatestItem>,
    val held: List<CurrencyBalance>,
)
