/*
 * Bundles a built core entry with its stored columns; updateTransferBlock fills one for
 * rewriteEntry.
 */
package app.garnotec.android.data

import app.garnotec.core.Entry

data class EntryRow(
    val entry: Entry,
    val bookId: String,
    val personId: String?,
    val occurredOn: String,
    val dueOn: String?,
    val currency: String,
    val amountMinor: Long,
    val categoryId: String,
    val note: String?,
)
