package app.garnotec.android.ui.cheques

/** The card-local notices keyed by the cheque's id. */
sealed interface CardNotice {
    /** The cheque with [chequeId] was marked cleared. */
    data class Cleared(val chequeId: String) : CardNotice
    /** The cheque with [chequeId] was marked bounced. */
    data class Bounced(val chequeId: String) : CardNotice
}
