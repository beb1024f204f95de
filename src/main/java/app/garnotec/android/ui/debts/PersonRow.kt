package app.garnotec.android.ui.debts

import app.garnotec.android.data.ChequeRecord
import app.garnotec.core.PersonDebt

/** Items of the person detail list, each with a stable key. */
internal sealed interface PersonRow {
    /**
     * Keys must be unique within one list, so each fixed-key row may appear only once.
     */
    val key: String

    data class Balance(val blocks: List<PersonDebt>) : PersonRow { override val key = "balance" }

    data object AddCheque : PersonRow { override val key = "add-cheque" }

    /** Toggle for the cleared cheques section, carrying how many there are. */
    data class ClearedToggle(val count: Int) : PersonRow { override val key = "cleared-toggle" }

    /** One cheque, keyed by its id. */
    data class Cheque(val cheque: ChequeRecord) : PersonRow { override val key = "cheque-${cheque.id}" }

    data class HistoryHeader(val isEmpty: Boolean) : PersonRow { override val key = "history-header" }

    /**
     * Keyed by position rather than content, so a row inserted above shifts every later key.
     */
    data class History(val row: HistoryRow, val index: Int) : PersonRow { override val key = "history-$index" }
}
