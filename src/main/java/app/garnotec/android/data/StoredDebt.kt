/*
 * Holds a debt's book, kind, optional person and category identifiers, compared by value.
 */
package app.garnotec.android.data

internal data class StoredDebt(val bookId: String, val kind: String, val personId: String?, val categoryId: String)
