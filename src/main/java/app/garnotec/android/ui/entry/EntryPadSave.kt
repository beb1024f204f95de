/*
 * Captures the pad, a coroutine scope, the entry repository and a book, so a parameterless
 * callback can hand them to save.
 */
package app.garnotec.android.ui.entry

import app.garnotec.android.data.Book
import app.garnotec.android.data.EntryRepository
import kotlinx.coroutines.CoroutineScope

internal class EntryPadSave(
    private val pad: EntryPadState,
    private val scope: CoroutineScope,
    private val entries: EntryRepository,
    private val book: Book?,
) : () -> Unit {
    override fun invoke() = save(pad, scope, entries, book)
}
