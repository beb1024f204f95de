package app.garnotec.android.ui

// The notice shown after an entry is edited; the undo is optional.
data class EntryEditedNotice(
    val amountMinor: Long,
    val currency: String,
    val title: String,
    override val undo: (suspend () -> Unit)? = null,
) : Notice
