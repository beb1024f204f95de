package app.garnotec.android.ui.form

import java.io.Serializable

/** A stored posting being edited: its entry id, note and place. */
data class PostingEdit(val entryId: String, val note: String, val place: String) : Serializable
