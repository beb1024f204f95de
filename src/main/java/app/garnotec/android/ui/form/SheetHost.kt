package app.garnotec.android.ui.form

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import app.garnotec.android.data.Book
import app.garnotec.android.ui.ChequeSavedNotice
import app.garnotec.android.ui.Notice
import app.garnotec.android.ui.Services
import app.garnotec.android.ui.activity.EntrySheet
import app.garnotec.android.ui.cheques.ChequeSheet
import app.garnotec.android.ui.cheques.ReminderPrompt
import app.garnotec.android.ui.cheques.shouldOpenFirstReminderPrompt
import app.garnotec.android.ui.debts.DebtSheet
import app.garnotec.android.ui.debts.PaymentSheet
import app.garnotec.android.ui.shop.OwnerSheet
import app.garnotec.android.ui.shop.TransferSheet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hosts the form sheets opened from a [SheetRequest], one at a time. Each sheet closes
 * on save and hands its [Notice] to the parent through `onNotice`.
 */

@Composable
fun SheetHost(
    book: Book,
    services: Services,
    initial: SheetRequest,
    onNotice: (Notice?) -> Unit,
    onClose: () -> Unit,
    /** Opens a cheque for the given person. */
    onOpenCheque: (personId: String, chequeId: String?) -> Unit,
) {
    // Saveable so the open sheet survives recreation. Every SheetRequest must therefore be
    // storable in a Bundle.
    var sheet by rememberSaveable { mutableStateOf<SheetRequest?>(initial) }
    // Whether the first-reminder prompt is showing; saveable so it survives recreation.
    var showReminder by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    fun finish() {
        // Cleared before onClose so this sheet is not drawn again while the parent still shows the
        // host.
        sheet = null
        onClose()
    }

    // A sheet saved a cheque. Surfaces the notice; a saved cheque may earn the
    // first-reminder prompt, which this host shows after closing the sheet.
    fun chequeSaved(notice: Notice) {
        onNotice(notice)
        // Any other notice closes the host at once, as other sheets do.
        if (notice !is ChequeSavedNotice) {
            finish(); return
        }
        // Clear the sheet but hold off onClose, so this host stays composed while the reminder
        // check runs and, if it passes, while the prompt shows.
        sheet = null
        // The scope belongs to this composition, so the check is cancelled if the host leaves
        // composition before it finishes.
        scope.launch {
            if (shouldOpenFirstReminderPrompt(services)) showReminder = true
            else onClose()
        }
    }

    // At most one sheet shows. When this is null, nothing is drawn here, which is the state while
    // the reminder check runs or its prompt is open.
    when (val request = sheet) {
        null -> Unit

        is SheetRequest.AddDebt -> DebtSheet(
            book, services, request, null, null, null,
            onSaved = { saved ->
                onNotice(saved?.notice)
                val handoff = saved?.chequeHandoff
                if (handoff == null) finish() else sheet = SheetRequest.AddCheque(handoff)
            },
            onCancel = { finish() },
        )
        is SheetRequest.EditDebt -> DebtSheet(
            book, services, null,
            editing = request.entry, editingPersonId = request.personId,
            editedTitle = request.editedTitle,
            onSaved = { saved -> onNotice(saved?.notice); finish() },
            onCancel = { finish() },
        )

        is SheetRequest.Payment -> PaymentSheet(
            book, services,
            personId = request.personId, entry = request.edit, editedTitle = request.editedTitle,
            onSaved = { notice -> onNotice(notice); finish() },
            onCancel = { finish() },
        )

        is SheetRequest.AddCheque -> ChequeSheet(
            book, services,
            prefill = request.prefill, existing = null,
            onSaved = { notice -> chequeSaved(notice) },
            onCancel = { finish() },
        )
        is SheetRequest.EditCheque -> ChequeSheet(
            book, services,
            prefill = ChequePrefill(), existing = request.cheque,
            onSaved = { notice -> chequeSaved(notice) },
            onCancel = { finish() },
        )

        is SheetRequest.Transfer -> TransferSheet(
            book, services, request,
            onSaved = { notice -> onNotice(notice); finish() },
            onCancel = { finish() },
        )

        is SheetRequest.Owner -> OwnerSheet(
            book, services, request,
            onSaved = { notice -> onNotice(notice); finish() },
            onCancel = { finish() },
        )

        is SheetRequest.Entry -> EntrySheet(
            book, services,
            entryId = request.entryId,
            // Hands off to the next sheet in place — one sheet at a time.
            onOpen = { next -> sheet = next },
            // Close this sheet first, then open the cheque for the person.
            onOpenCheque = { personId, chequeId -> finish(); onOpenCheque(personId!!, chequeId) },
            onNotice = onNotice,
            onClose = { finish() },
        )
    }

    if (showReminder) {
        // After a cheque save that earns the prompt, dismissing it is the only way onClose is
        // reached.
        ReminderPrompt(services) { showReminder = false; onClose() }
    }
}
