package app.garnotec.android.ui.debts

/**
 * Only SOMETHING requires a category; CASH and BANK need none.
 */
enum class DebtFor {
    CASH,

    BANK,

    /** Anything else - a category is required. */
    SOMETHING,
}
