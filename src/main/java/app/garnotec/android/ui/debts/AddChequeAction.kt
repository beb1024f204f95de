/*
 * A zero-argument callback that opens the add-cheque sheet, prefilled with the stored person id.
 */
package app.garnotec.android.ui.debts

import androidx.compose.runtime.MutableState
import app.garnotec.android.ui.form.ChequePrefill
import app.garnotec.android.ui.form.SheetRequest

internal class AddChequeAction(private val personId: String, private val onSheet: (SheetRequest) -> Unit, private val feedbackState: MutableState<CardFeedback>, private val pageLineState: MutableState<PageLine?>) : () -> Unit {
  override fun invoke() {
    // Hands the feedback and page-line states to openSheet along with the request.
    openSheet(onSheet, feedbackState, pageLineState, SheetRequest.AddCheque(ChequePrefill(personId)))
  }
}
