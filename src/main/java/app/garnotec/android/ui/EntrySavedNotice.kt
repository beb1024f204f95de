package app.garnotec.android.ui

// The notice shown after an entry is saved, with its undo.
data class EntrySavedNotice(
    val amountMinor: Long,
    val currency: String,
    val personName: String,
    override val undo: suspend () -> Unit,
) : Notice
