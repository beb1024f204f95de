/*
 * Bundles the pad state and sheet holder into a no-argument callback that passes both to
 * openDebtSheet on every call.
 */
package app.garnotec.android.ui.entry

import androidx.compose.runtime.MutableState
import app.garnotec.android.ui.form.SheetRequest

internal class EntryPadOpenDebtSheet(
    private val pad: EntryPadState,
    private val sheet: MutableState<SheetRequest?>,
) : () -> Unit {
    override fun invoke() = openDebtSheet(pad, sheet)
}
