package app.garnotec.android.ui

/** A notice for a recorded owner save: the saved amount, its currency and label key, and an
 *  [undo] action that reverses it. */
internal data class OwnerSavedNotice(
    val amountMinor: Long,
    val currency: String,
    val labelKey: String,
    override val undo: suspend () -> Unit,
) : Notice
