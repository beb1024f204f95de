/*
 * Pairs an entry's book identifier with its kind, compared by value.
 */
package app.garnotec.android.data

internal data class StoredEntryHead(val bookId: String, val kind: String)
