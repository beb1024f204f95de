package app.garnotec.android.data

/**
 * The kind of change recorded on an entry. [stored] is the value persisted for it.
 */
enum class EntryChange(
    val stored: String,
) {
    /**
     * Changing a stored string stops it matching values already persisted.
     */
    EDITED("edited"),
    DELETED("deleted"),
    RESTORED("restored"),
}
