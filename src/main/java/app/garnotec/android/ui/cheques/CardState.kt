package app.garnotec.android.ui.cheques

/** The status a cheque card shows. */
enum class CardState {
    /**
     * Declaration order sets each entry's ordinal and compareTo order.
     */
    WAITING, DUE_TODAY,
    OVERDUE, CLEARED, BOUNCED
}
