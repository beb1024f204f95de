package app.garnotec.android.ui.shop

import app.garnotec.core.MonthFigures

/**
 * The shop's profit card: the month's figures with a verdict, a currency that cannot be converted,
 * or nothing entered yet.
 */
sealed interface ProfitCardState {

    /** The month's figures and the verdict read from them. */
    data class Figures(val figures: MonthFigures, val verdict: Verdict) : ProfitCardState

    /** An amount in a currency with no rate, so the figures cannot be produced. */
    data class CannotConvert(val currency: String?) : ProfitCardState

    /** Nothing entered yet for the month. */
    data class NothingYet(val figures: MonthFigures) : ProfitCardState
}
