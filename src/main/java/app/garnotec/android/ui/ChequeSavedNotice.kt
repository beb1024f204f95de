package app.garnotec.android.ui

/** Announces a saved cheque with its due date, plus an undo. */
data class ChequeSavedNotice(
    val amountMinor: Long,
    val currency: String,
    val dueOn: String,
    override val undo: suspend () -> Unit,
) : Notice
