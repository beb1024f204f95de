package app.garnotec.android.ui.debts

import app.garnotec.android.ui.Notice
import app.garnotec.android.ui.form.ChequePrefill

/** What a debts screen reports after a save. */
class DebtSaved(
    val notice: Notice,
    /** The cheque form prefill offered after the save, if any. */
    val chequeHandoff: ChequePrefill?,
)
