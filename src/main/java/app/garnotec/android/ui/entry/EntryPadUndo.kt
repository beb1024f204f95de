/*
 * Bundles the pad state, a coroutine scope and the entry repository into a no-argument callback
 * that runs undo with them.
 */
package app.garnotec.android.ui.entry

import app.garnotec.android.data.EntryRepository
import kotlinx.coroutines.CoroutineScope

internal class EntryPadUndo(
    private val pad: EntryPadState,
    private val scope: CoroutineScope,
    private val entries: EntryRepository,
) : () -> Unit {
    override fun invoke() = undo(pad, scope, entries)
}
