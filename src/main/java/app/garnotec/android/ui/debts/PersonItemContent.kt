/*
 * Renders the list row at index by matching its PersonRow type to a balance card, cheque card,
 * cleared toggle, add link, history header or history row. Tap handlers are action objects cached
 * with remember, so recompositions with unchanged keys reuse them, while cheque actions are
 * rebuilt through actionsFor on every composition.
 */
package app.garnotec.android.ui.debts

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.garnotec.android.data.Book
import app.garnotec.android.data.ChequeRecord
import app.garnotec.android.data.PersonEntry
import app.garnotec.android.ui.Services
import app.garnotec.android.ui.cheques.ChequeCardView
import app.garnotec.android.ui.form.SheetRequest
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun PersonItemContent(items: List<PersonRow>, book: Book, rates: Map<String, String>, today: String, areRemindersOn: Boolean, isClearedOpenState: MutableState<Boolean>, onSheet: (SheetRequest) -> Unit, personId: String, history: List<HistoryRow>, cleared: List<ChequeRecord>, entries: List<PersonEntry>, feedbackState: MutableState<CardFeedback>, pageLineState: MutableState<PageLine?>, coroutineScope: CoroutineScope, services: Services, sheetState: MutableState<PersonSheet?>, scrollTargetState: MutableState<String?>, index: Int) {
      // index must lie within items, or this lookup throws.
      val row = items[index]
      val isHistory = row is PersonRow.History
      val modifier = if (isHistory) Modifier else Modifier.padding(bottom = 12.dp)

      // Each row sits in a Box; only history rows go without bottom padding.
      Box(modifier) {
      // Every branch is its own group, so a row that changes type replaces its content instead of
      // updating it.
      when (row) {
        is PersonRow.Balance -> {
          BalanceCard(row.blocks, book.baseCurrency, rates, today)
        }

        is PersonRow.Cheque -> {
          // The shared notice reaches this card only when chequeId of it equals this cheque's id;
          // e.g. a notice for cheque "c2" gives null to the card for "c1".
          ChequeCardView(row.cheque, today, book.baseCurrency, rates, feedbackState.value.notice?.let { notice ->
                    if (chequeId(notice) == row.cheque.id) notice else null
                  }, feedbackState.value.hasUndoFailed, areRemindersOn, actionsFor(feedbackState, pageLineState, coroutineScope, services, onSheet, sheetState, personId, entries, row.cheque))
        }

        is PersonRow.ClearedToggle -> {
          // Reading the value here makes this row recompose whenever the toggle flips it.
          val isOpen = isClearedOpenState.value
          // Keyed on the state object, so the same toggle action survives recompositions until a
          // different state object is passed.
          val onToggle = remember(isClearedOpenState) { ToggleClearedAction(isClearedOpenState) }
          ClearedToggle(row.count, isOpen, onToggle)
        }

        PersonRow.AddCheque -> {
          // The feedback and page-line states are not keys, so the cached action keeps the state
          // objects it first received.
          val onAdd = remember(onSheet, personId) { AddChequeAction(personId, onSheet, feedbackState, pageLineState) }
          AddChequeLink(onAdd)
        }

        is PersonRow.HistoryHeader -> {
          HistoryHeader(row.isEmpty)
        }

        is PersonRow.History -> {
          // Any new list or row rebuilds the tap action; scroll, feedback and page-line states
          // are not keys.
          val onTap = remember(cleared, isClearedOpenState, entries, onSheet, personId, row) {
            HistoryTapAction(row, entries, personId, feedbackState, pageLineState, cleared, isClearedOpenState, scrollTargetState, onSheet)
          }
          HistoryRowView(row.row, today, row.index, history.size, onTap)
        }
      }
      }
}
