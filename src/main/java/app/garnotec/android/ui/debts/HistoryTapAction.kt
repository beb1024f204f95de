/*
 * Wraps a history-row tap as a zero-argument callback that forwards its captured lists, states and
 * sheet callback to onHistoryTap.
 */
package app.garnotec.android.ui.debts

import androidx.compose.runtime.MutableState
import app.garnotec.android.data.ChequeRecord
import app.garnotec.android.data.PersonEntry
import app.garnotec.android.ui.form.SheetRequest

internal class HistoryTapAction(private val row: PersonRow, private val entries: List<PersonEntry>, private val personId: String, private val feedbackState: MutableState<CardFeedback>, private val pageLineState: MutableState<PageLine?>, private val cleared: List<ChequeRecord>, private val isClearedOpenState: MutableState<Boolean>, private val scrollTargetState: MutableState<String?>, private val onSheet: (SheetRequest) -> Unit) : () -> Unit {
  override fun invoke() {
    // The stored row must be a PersonRow.History; any other row type makes this cast throw when
    // tapped.
    onHistoryTap(entries, personId, feedbackState, pageLineState, cleared, isClearedOpenState, scrollTargetState, onSheet, (row as PersonRow.History).row)
  }
}
