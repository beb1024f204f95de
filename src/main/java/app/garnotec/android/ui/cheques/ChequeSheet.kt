/*
 * Draws the sheet that adds a cheque or edits an existing one for a book. A produceState block
 * first gathers categories, category usage, person debts, the newest cheque's direction, known
 * bank names and whether the book has people. The sheet draws nothing until that block finishes.
 * The form is one ChequeForm, seeded by editForm or newForm, kept through rememberSaveable and
 * replaced with copy on every change. missingField decides whether Save writes the cheque or
 * scrolls to the gap. saveCheque writes through services.cheques and returns a ChequeSavedNotice
 * whose undo either restores the old values or deletes the new cheque.
 */
package app.garnotec.android.ui.cheques

import android.util.Log
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.sp
import app.garnotec.android.R
import app.garnotec.android.data.Book
import app.garnotec.android.data.ChequeAbout
import app.garnotec.android.data.ChequeRecord
import app.garnotec.android.data.DEFAULT_REMIND_DAYS_BEFORE
import app.garnotec.android.data.REMINDER_DAY_CHOICES
import app.garnotec.android.ui.ChequeSavedNotice
import app.garnotec.android.ui.Notice
import app.garnotec.android.ui.Services
import app.garnotec.android.ui.categoryName
import app.garnotec.android.ui.debts.PersonPickerSheet
import app.garnotec.android.ui.debts.amountText
import app.garnotec.android.ui.debts.sanitizeAmount
import app.garnotec.android.ui.form.ActionChip
import app.garnotec.android.ui.form.AmountField
import app.garnotec.android.ui.form.ChequePrefill
import app.garnotec.android.ui.form.DateChip
import app.garnotec.android.ui.form.ErrorLine
import app.garnotec.android.ui.form.FieldLabel
import app.garnotec.android.ui.form.MissingField
import app.garnotec.android.ui.form.MissingLine
import app.garnotec.android.ui.form.NoteChip
import app.garnotec.android.ui.form.Pill
import app.garnotec.android.ui.form.PillRow
import app.garnotec.android.ui.form.PrimaryButton
import app.garnotec.android.ui.form.Segmented
import app.garnotec.android.ui.form.SheetFrame
import app.garnotec.android.ui.rememberToday
import app.garnotec.android.ui.tagName
import app.garnotec.android.ui.theme.muted
import app.garnotec.core.ChequeDirection
import app.garnotec.core.Currencies
import app.garnotec.core.PersonDebt
import app.garnotec.core.amountMinor
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The sheet that records a cheque, received or written, or edits [existing] when it is set. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChequeSheet(
    book: Book,
    services: Services,
    prefill: ChequePrefill,
    existing: ChequeRecord?,
    onSaved: (Notice) -> Unit,
    onCancel: () -> Unit,
) {
    // Everything the sheet needs is read once, before it renders.
    val loaded by produceState<ChequeSheetData?>(null) {
        // Each .first() takes the flow's current value once, so later changes to categories, debts
        // or banks do not reach a sheet that is already open.
        val categories = services.books.categories(book.id).first()
        val usage = services.entries.categoryUsage(book.id)
        val debts = services.debts.personDebts(book.id).first()
        // The newest cheque's direction is the default of the next one.
        val last = services.cheques.cheques(book.id).first().maxByOrNull { it.createdAt }
        val banks = services.cheques.bankNames(book.id).first()
        val hasPeople = services.people.people(book.id).first().isNotEmpty()
        // The direction is matched by its raw string, so an absent or unknown value leaves
        // lastDirection null. The initial category comes from the edited record, else from the
        // prefill.
        value = ChequeSheetData(
            categories, usage, debts, ChequeDirection.entries.firstOrNull { it.raw == last?.direction },
            banks, hasPeople, existing?.categoryId ?: prefill.categoryId,
        )
    }
    // Nothing is drawn until the data has loaded.
    val data = loaded ?: return

    // today is handed to the due-date chip as its reference day.
    val today = rememberToday()
    // These two flows stay live while the sheet is open and start as empty lists, so the chips can
    // fill in after the first frame.
    val allPeople by remember { services.people.people(book.id) }.collectAsState(emptyList())
    val recentPeople by remember { services.people.recentPeople(book.id) }.collectAsState(emptyList())

    // Keyed on data, so the starting form is built once per load. An edit starts from the record
    // through editForm, a new cheque from newForm.
    val remembered = remember(data) { existing?.let { editForm(it) } ?: newForm(book, data, prefill) }
    // remembered is only the initial value. Afterwards every field change replaces form with a
    // copy, and rememberSaveable keeps it across recreation.
    var form by rememberSaveable(data) { mutableStateOf(remembered) }
    // The amount field keeps its own TextFieldValue so that the cursor position survives. It
    // starts at the end of the text; for example, "12.50" starts with TextRange(5).
    var amountInput by rememberSaveable(data, stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue(remembered.amountText, TextRange(remembered.amountText.length)))
    }
    // A new cheque in a book with no people yet opens on the person picker.
    var addingPerson by remember(data) {
        // Plain remember, so after recreation the picker state is worked out again from this rule.
        mutableStateOf(prefill.personId == null && existing == null && !data.hasPeople)
    }
    // saving disables Save while a write runs. failed shows the error line after a write throws.
    var saving by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // Set once Save is pressed while a field is still missing.
    var showMissing by remember { mutableStateOf(false) }
    // One requester per MissingField, each attached to that field's row below, so Save can scroll
    // any gap into view.
    val requesters = remember { MissingField.entries.associateWith { BringIntoViewRequester() } }
    val scope = rememberCoroutineScope()

    // A cheque made for a recorded debt entry is about that entry; nothing is picked for it.
    val isAboutFixed = existing?.isAboutFixed() ?: (prefill.recordedEntryId != null)
    // The !! requires form.currency to be a code that Currencies knows. The typed text is read at
    // that currency's exponent, and the result is nullable.
    val amountMinor = amountMinor(form.amountText, Currencies.find(form.currency)!!.exponent)
    // Recomputed on every recomposition from the current form. A null result means Save may write.
    val missing = form.missingField(amountMinor, data.debts, isAboutFixed)
    // Looked up among all people, not only recent ones, so a person just added through the picker
    // can show as the chosen chip.
    val chosen = allPeople.firstOrNull { it.id == form.personId }
    // An edited cheque stays with its person, so only that person's chip shows.
    val chips = when {
        existing != null -> listOfNotNull(chosen)
        // The chosen person is put in front only when recentPeople lacks them, so no chip appears
        // twice.
        chosen == null || recentPeople.any { it.id == chosen.id } -> recentPeople
        else -> listOf(chosen) + recentPeople
    }

    // The early returns turn the nullable amount, person and due day into the non-null values
    // saveCheque needs. When missing is null they are all set.
    fun save() {
        val money = amountMinor ?: return
        val personId = form.personId ?: return
        val dueOn = form.dueOn ?: return
        // Save stays disabled until the caller closes the sheet.
        saving = true
        failed = false
        // Runs in the composition's scope, so leaving the sheet cancels a save that is still
        // running.
        scope.launch {
            try {
                // The recorded entry id from the prefill goes along, so a new cheque made for a
                // debt entry is tied to it.
                onSaved(saveCheque(book, services, form, money, personId, dueOn, data.debts, prefill.recordedEntryId, existing))
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that it is not shown as a failed save.
                throw e
            } catch (e: Exception) {
                Log.e("ChequeSheet", "save failed", e)
                // Any other error shows the error line and enables Save again for a retry.
                failed = true
                saving = false
            }
        }
    }

    // The title depends on whether a record is being edited. onCancel and the tag go to the frame,
    // and the rest is its content.
    SheetFrame(
        stringResource(if (existing != null) R.string.cheques_edit else R.string.cheques_new),
        onCancel,
        "cheque-sheet",
    ) {
        if (existing != null) {
            // A saved cheque keeps its direction; it is only named here.
            FieldLabel(stringResource(directionRes(form.direction)))
        } else {
            // The callback gets true when the first option, received, is tapped.
            Segmented(
                stringResource(R.string.cheques_direction_received),
                stringResource(R.string.cheques_direction_written),
                form.direction == ChequeDirection.RECEIVED,
                "cheque-direction",
            ) { received ->
                // Categories belong to one side, so a picked tag does not follow the direction.
                val direction = if (received) ChequeDirection.RECEIVED else ChequeDirection.WRITTEN
                // Tapping the side that is already chosen leaves the form unchanged.
                if (direction != form.direction) form = form.copy(direction = direction, pickedAbout = null)
            }
        }

        FieldLabel(stringResource(R.string.people_who))
        // This row is the scroll target for a missing person.
        PillRow(Modifier.bringIntoViewRequester(requesters.getValue(MissingField.PERSON))) {
            for (person in chips) {
                Pill(person.name, person.id == form.personId, "cheque-person-${person.name}", {
                    // In edit mode the chips ignore taps and only show the cheque's person.
                    if (existing == null) form = form.copy(personId = person.id)
                })
            }
            if (existing == null) {
                // Only a new cheque offers the other-person chip, which opens PersonPickerSheet
                // below.
                ActionChip(stringResource(R.string.people_other), "cheque-person-other", { addingPerson = true }, true)
            }
        }
        MissingLine(MissingField.PERSON, missing, showMissing)

        // The boolean passed after the tag is true only for a new cheque whose person is set and
        // whose amount is still empty.
        AmountField(
            amountInput,
            {
                // Both the field value and form.amountText change together, so validation reads
                // the same text the field shows.
                amountInput = it
                form = form.copy(amountText = it.text)
            },
            form.currency,
            { code ->
                // Drops what the new currency's decimals cannot hold.
                val clean = sanitizeAmount(amountInput.text, Currencies.find(code)!!.displayDecimals)
                // copy keeps the current selection and only swaps the text for the trimmed one.
                amountInput = amountInput.copy(text = clean)
                form = form.copy(amountText = clean, currency = code)
            },
            "cheque-amount",
            form.personId != null && form.amountText.isEmpty() && existing == null,
            Modifier.bringIntoViewRequester(requesters.getValue(MissingField.AMOUNT)),
        )
        MissingLine(MissingField.AMOUNT, missing, showMissing)

        FieldLabel(stringResource(R.string.cheques_field_due))
        PillRow(Modifier.bringIntoViewRequester(requesters.getValue(MissingField.DUE))) {
            // DateChip gets today as its reference, and the picked day goes straight into dueOn.
            DateChip(form.dueOn, stringResource(R.string.cheques_due_pick), today, "cheque-due", { form = form.copy(dueOn = it) })
        }
        MissingLine(MissingField.DUE, missing, showMissing)

        // With a fixed about there is no ABOUT row, and its requester stays unattached.
        if (!isAboutFixed) {
            // form.about resolves the choice from the picked value and the loaded debts. The
            // result decides which pill shows as selected.
            val about = form.about(data.debts)
            FieldLabel(stringResource(R.string.cheques_about))
            PillRow(Modifier.bringIntoViewRequester(requesters.getValue(MissingField.ABOUT))) {
                // The open balance is offered only while the person's tab can take the cheque.
                if (about == About.Existing || existingDebtFits(data.debts, form.personId, form.currency, form.direction)) {
                    // Once open balance is the selection, its pill stays visible even if the debt
                    // no longer fits, so the selection is never hidden.
                    Pill(stringResource(R.string.cheques_about_existing), about == About.Existing, "cheque-about-existing", {
                        form = form.copy(pickedAbout = About.Existing)
                    })
                }
                // Only the categories of the current direction are offered.
                for (category in data.categoriesFor(form.direction)) {
                    Pill(categoryName(category), about == About.Category(category.id), "cheque-category-${category.tagName}", {
                        form = form.copy(pickedAbout = About.Category(category.id))
                    })
                }
            }
            // The helper line follows the direction: one text for received cheques and one for
            // written ones.
            Text(
                stringResource(
                    if (form.direction == ChequeDirection.RECEIVED) R.string.cheques_about_helper_in else R.string.cheques_about_helper_out,
                ),
                color = muted,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
            MissingLine(MissingField.ABOUT, missing, showMissing)
        }

        FieldLabel(stringResource(R.string.cheques_field_bank))
        // The bank is free text. A pill below can fill it with a name that is already used.
        OutlinedTextField(
            value = form.bank,
            onValueChange = { form = form.copy(bank = it) },
            modifier = Modifier.fillMaxWidth().testTag("cheque-bank"),
            placeholder = { Text(stringResource(R.string.cheques_bank_hint)) },
            singleLine = true,
        )
        // The banks this book's cheques already name, one tap away.
        if (data.banks.isNotEmpty()) {
            PillRow {
                for (bank in data.banks) {
                    // A bank pill is selected only when the typed bank equals its name exactly.
                    Pill(bank, bank == form.bank, "cheque-bank-$bank", { form = form.copy(bank = bank) })
                }
            }
        }

        FieldLabel(stringResource(R.string.cheques_field_number))
        // The digit filter also applies to pasted text; for example, "12-34" becomes "1234".
        OutlinedTextField(
            value = form.number,
            // A cheque number is digits only.
            onValueChange = { typed -> form = form.copy(number = typed.filter { it in '0'..'9' }) },
            modifier = Modifier.fillMaxWidth().testTag("cheque-number"),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )

        FieldLabel(stringResource(R.string.cheques_field_reminder))
        PillRow {
            // One pill per value in REMINDER_DAY_CHOICES, each labelled through reminderLabelRes.
            for (days in REMINDER_DAY_CHOICES) {
                Pill(stringResource(reminderLabelRes(days)), form.remindDaysBefore == days, "cheque-remind-$days", {
                    form = form.copy(remindDaysBefore = days)
                })
            }
        }

        // The note chip edits form.note in place.
        PillRow { NoteChip(form.note, { form = form.copy(note = it) }, "cheque-note") }

        // failed is set only by a failed save and is cleared when the next save starts.
        if (failed) {
            ErrorLine(stringResource(R.string.entry_save_failed), "cheque-save-error")
        }
        // Enabled whenever no save is running. A success keeps it disabled.
        PrimaryButton(stringResource(R.string.entry_save), !saving, "cheque-save") {
            // missing is checked at tap time against the form as it is now.
            if (missing == null) {
                save()
            } else {
                // Points at the missing field instead of saving.
                showMissing = true
                // bringIntoView suspends, so the scroll runs in a coroutine. showMissing is never
                // reset here, so the missing lines keep updating from then on.
                scope.launch { bringMissingFieldIntoView(requesters, missing) }
            }
        }
    }

    // Picking a person selects them in the form and closes the picker. Dismissing the picker only
    // closes it.
    if (addingPerson) {
        PersonPickerSheet(book.id, services, allPeople, data.debts, { person ->
            form = form.copy(personId = person.id)
            addingPerson = false
        }) { addingPerson = false }
    }
}

/**
 * The label used for an edited cheque, whose direction cannot change.
 */
private fun directionRes(direction: ChequeDirection): Int =
    if (direction == ChequeDirection.RECEIVED) R.string.cheques_direction_received else R.string.cheques_direction_written

/** The form a new cheque opens with: what [prefill] carries, else the defaults. */
private fun newForm(book: Book, data: ChequeSheetData, prefill: ChequePrefill): ChequeForm {
    // The prefilled currency wins over the book's base currency, and a prefilled amount is
    // formatted in that same currency.
    val currency = prefill.currency ?: book.baseCurrency
    // The direction falls back from the prefill to the newest cheque's direction, then to
    // RECEIVED. Bank, number and note start empty, and the reminder starts at
    // DEFAULT_REMIND_DAYS_BEFORE.
    return ChequeForm(
        direction = prefill.direction ?: data.lastDirection ?: ChequeDirection.RECEIVED,
        personId = prefill.personId,
        amountText = prefill.amountMinor?.let { amountText(it, currency) } ?: "",
        currency = currency,
        dueOn = prefill.dueOn,
        pickedAbout = prefill.categoryId?.let { About.Category(it) },
        bank = "",
        number = "",
        remindDaysBefore = DEFAULT_REMIND_DAYS_BEFORE,
        note = "",
    )
}

/** Writes the cheque and returns the notice that says so, with its undo. */
private suspend fun saveCheque(
    book: Book,
    services: Services,
    form: ChequeForm,
    amountMinor: Long,
    personId: String,
    dueOn: String,
    debts: List<PersonDebt>,
    recordedEntryId: String?,
    existing: ChequeRecord?,
): ChequeSavedNotice {
    val cheques = services.cheques
    // The about choice is resolved again from the same debts the sheet loaded, so it matches what
    // the form showed.
    val picked = form.about(debts)
    // An edit passes no person, direction or about link, so only the fields given to edit can
    // change.
    if (existing != null) {
        // An open-balance cheque stores no category.
        val categoryId = (picked as? About.Category)?.categoryId
        cheques.edit(existing.id, form.currency, amountMinor, dueOn, form.bank, form.number, form.remindDaysBefore, form.note, categoryId)
        // Undoing an edit puts the earlier values back.
        return ChequeSavedNotice(amountMinor, form.currency, dueOn) {
            cheques.edit(
                existing.id, existing.currency, existing.amountMinor, existing.dueOn, existing.bank,
                existing.number, existing.remindDaysBefore, existing.note, existing.categoryId,
            )
        }
    }
    // A recorded entry wins over any picked category. With neither, the cheque is about the
    // person's existing debt.
    val about = when {
        recordedEntryId != null -> ChequeAbout.RecordedEntry(recordedEntryId)
        picked is About.Category -> ChequeAbout.Category(picked.categoryId)
        else -> ChequeAbout.ExistingDebt
    }
    // create returns the new id, which the undo below needs.
    val id = cheques.create(
        book.id, personId, form.direction, form.currency, amountMinor, dueOn, about,
        form.bank, form.number, form.remindDaysBefore, form.note,
    )
    // Undoing a new cheque deletes it.
    return ChequeSavedNotice(amountMinor, form.currency, dueOn) { cheques.delete(id, false) }
}
