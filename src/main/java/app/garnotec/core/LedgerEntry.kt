/*
 * A stored entry, which balances skips when deleted is true.
 */
package app.garnotec.core

data class LedgerEntry(
    val id: String,
    val occurredOn: String,
    val kind: String,
    val lines: List<EntryLine>,
    val deleted: Boolean,
)
