package app.garnotec.android.data

/**
 * Holds only an entry's book and kind.
 */
private data class StoredEntryHead(val bookId: String, val kind: String)
