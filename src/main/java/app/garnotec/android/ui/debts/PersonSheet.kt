package app.garnotec.android.ui.debts

import app.garnotec.android.data.ChequeRecord
import java.io.Serializable

/** Which sheet the person screen is showing. */
internal sealed interface PersonSheet : Serializable {
    data object DeletePerson : PersonSheet
    data object Rename : PersonSheet
    /**
     * Serializing this sheet also serializes the whole ChequeRecord, which must be Serializable
     * too or writing fails.
     */
    data class DeleteCheque(val cheque: ChequeRecord) : PersonSheet
    /** Turn the reminder off for this person. */
    data object ReminderOff : PersonSheet
    /** Confirms recording a bounce after clearing for [cheque]. */
    data class ReverseCheque(val cheque: ChequeRecord) : PersonSheet
}
