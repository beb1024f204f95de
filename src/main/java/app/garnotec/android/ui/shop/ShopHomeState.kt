package app.garnotec.android.ui.shop

import app.garnotec.android.ui.missingCurrency
import app.garnotec.core.ComingUp
import app.garnotec.core.ConversionResult
import app.garnotec.core.CurrencyBalance
import app.garnotec.core.DebtTotal
import app.garnotec.core.DebtTotals
import app.garnotec.core.MonthSummaryFailed
import app.garnotec.core.MonthSummaryReady
import app.garnotec.core.MonthSummaryResult
import app.garnotec.core.PlaceBalance

/**
 * Build the profit card's display state from the loaded summary result.
 *
 * A failed result maps to [ProfitCardState.CannotConvert] naming the missing currency, rather
 * than pretending the figures are zero.
 */
internal fun profitCardState(result: MonthSummaryResult): ProfitCardState =
    when (result) {
        is MonthSummaryFailed -> ProfitCardState.CannotConvert(missingCurrency(result.error))
        is MonthSummaryReady -> {
            val summary = result.summary.current
            // Activity with zero profit still shows figures with an even verdict. Only no income
            // and no expense at all gives NothingYet.
            if (!summary.hasIncomeOrExpense) {
                ProfitCardState.NothingYet(summary)
            } else {
                ProfitCardState.Figures(
                    figures = summary,
                    verdict = when {
                        summary.profitMinor > 0L -> Verdict.PROFIT
                        summary.profitMinor < 0L -> Verdict.LOSS
                        else -> Verdict.EVEN
                    },
                )
            }
        }
    }

/**
 * Build a place tile's display state.
 *
 * A total that could not be converted into the base names the currency that had no rate.
 */
internal fun tileState(place: PlaceBalance): TileState = when (val result = place.baseTotal) {
    is ConversionResult.Ok -> TileState.Amount(minor = result.minor, isConverted = place.isConverted)
    else -> TileState.CannotConvert(currency = missingCurrency(result))
}

/**
 * Build the summary strip's rows from the loaded debt totals and ComingUp digest.
 *
 * A cheque total is null when any cheque in that direction is in an unconverted currency; a debt
 * total is null when it could not be converted. Rows with nothing in them are dropped.
 */
internal fun summaryRows(totals: DebtTotals, coming: ComingUp): List<SummaryRow> {
    val unconverted = coming.unconverted.toSet()
    fun anyUnconvertedIn(direction: String): Boolean =
        coming.items.any { it.cheque.direction == direction && it.cheque.currency in unconverted }

    // Outgoing cheques show as a negative amount, so 15000 out becomes -15000. A missing total
    // counts as zero.
    val outMinor = if (anyUnconvertedIn("written")) null else -(coming.outMinor ?: 0L)
    // Incoming stays positive. One received cheque in an unconverted currency blanks the whole
    // row's amount.
    val inMinor = if (anyUnconvertedIn("received")) null else coming.inMinor ?: 0L

    // Any result other than Ok, not only a missing rate, shows as no amount.
    fun DebtTotal.amount(): Long? = when (val result = total) {
        is ConversionResult.Ok -> result.minor
        else -> null
    }

    // Rows are dropped by count, so a zero count hides the row even when it has an amount.
    return listOf(
        SummaryRow(SummaryRowKind.OWED_TO_ME, totals.owedToMe.personCount, totals.owedToMe.amount(), totals.owedToMe.isConverted),
        SummaryRow(SummaryRowKind.I_OWE, totals.iOwe.personCount, totals.iOwe.amount(), totals.iOwe.isConverted),
        SummaryRow(SummaryRowKind.CHEQUES_OUT, coming.outCount, outMinor, coming.outConverted),
        SummaryRow(SummaryRowKind.CHEQUES_IN, coming.inCount, inMinor, coming.inConverted),
    ).filter { it.count > 0 }
}

/**
 * The amount held in [currency] when it is less than [amountMinor], or null when enough is held.
 *
 * A currency with no balance counts as nothing held.
 */
internal fun shownInPlaceWhenShort(balances: List<CurrencyBalance>, currency: String, amountMinor: Long): Long? {
    val held = balances.firstOrNull { it.currency == currency }?.minor ?: 0L
    // Holding exactly the amount counts as enough. Held 500 against 800 returns 500; against 500
    // it returns null.
    return held.takeIf { amountMinor > it }
}
