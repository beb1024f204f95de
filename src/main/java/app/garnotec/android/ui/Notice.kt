package app.garnotec.android.ui

/** A transient notice carrying an [undo] action for the action it reports. */
internal sealed interface Notice {
    /** Reverse the action this notice records. */
    val undo: suspend () -> Unit
}
