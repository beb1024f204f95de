package app.garnotec.android.ui

// The notice shown after an entry is deleted, with its undo.
data class EntryDeletedNotice(
    override val undo: suspend () -> Unit,
) : Notice
