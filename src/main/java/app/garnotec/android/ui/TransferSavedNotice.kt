package app.garnotec.android.ui

/**
 * The Undo notice confirming a saved transfer.
 */
data class TransferSavedNotice(
    val amountMinor: Long,
    val currency: String,
    /** A transfer.dir.* string key, e.g. transfer.dir.cash_to_bank. */
    val directionKey: String,
    override val undo: suspend () -> Unit,
) : Notice
