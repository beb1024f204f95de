/*
 * Shows a bottom sheet that records a new debt with a person, or edits or deletes an existing one.
 * It first reads the book's categories, category usage, person debts, last debt choice and whether
 * any people exist, renders nothing until that finishes, and then builds a `DebtForm` with
 * `initialForm`. Each control replaces the form with an edited copy. Save checks `missingField`:
 * if a field is missing it scrolls to that control, otherwise it runs `saveDebt`, which calls the
 * debts service and hands the resulting notice and optional cheque prefill to `onSaved`. Delete
 * passes null to `onSaved` instead, and a person picker can open on top of the sheet to choose or
 * add a person.
 */
package app.garnotec.android.ui.debts

import android.util.Log
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Checkbox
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garnotec.android.R
import app.garnotec.android.data.Book
import app.garnotec.android.data.Person
import app.garnotec.android.data.PersonEntry
import app.garnotec.android.ui.EntryEditedNotice
import app.garnotec.android.ui.EntrySavedNotice
import app.garnotec.android.ui.Services
import app.garnotec.android.ui.categoryName
import app.garnotec.android.ui.form.ActionChip
import app.garnotec.android.ui.form.AmountField
import app.garnotec.android.ui.form.ChequePrefill
import app.garnotec.android.ui.form.DateChip
import app.garnotec.android.ui.form.DestructiveButton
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
import app.garnotec.android.ui.form.SheetRequest
import app.garnotec.android.ui.moneyText
import app.garnotec.android.ui.rememberToday
import app.garnotec.android.ui.tagName
import app.garnotec.android.ui.theme.muted
import app.garnotec.core.ChequeDirection
import app.garnotec.core.Currencies
import app.garnotec.core.EntryKind
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The sheet that records a new debt, or edits [editing] when it is set. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun DebtSheet(
    book: Book,
    services: Services,
    request: SheetRequest.AddDebt?,
    editing: PersonEntry?,
    editingPersonId: String?,
    editedTitle: String?,
    onSaved: (DebtSaved?) -> Unit,
    onCancel: () -> Unit,
) {
    // Everything the sheet needs is read once, before it renders.
    val loaded by produceState<DebtSheetData?>(null) {
        // `first()` takes one emission from each flow, so this data is a snapshot: categories or
        // debts that change while the sheet is open are not picked up here.
        val categories = services.books.categories(book.id).first()
        val usage = services.entries.categoryUsage(book.id)
        val debts = services.debts.personDebts(book.id).first()
        val last = services.debts.lastDebtChoice(book.id)
        val hasPeople = services.people.people(book.id).first().isNotEmpty()
        // The edited entry's category is passed along, so categoriesFor still offers it when it
        // has been removed.
        value = DebtSheetData(categories, usage, debts, last, hasPeople, editing?.categoryId)
    }
    // Until the snapshot arrives the composable emits nothing; setting `value` inside
    // `produceState` recomposes it, and it then continues past this line.
    val data = loaded ?: return

    val today = rememberToday()

    // Unlike the snapshot, both people lists keep collecting, so a person added in the picker
    // shows up in the chips; `remember` keeps the same flow across recompositions so collection is
    // not restarted.
    val allPeople by remember { services.people.people(book.id) }.collectAsState(emptyList())
    val recentPeople by remember { services.people.recentPeople(book.id) }.collectAsState(emptyList())

    // Keyed on `data`, so the starting form is built once per load rather than on every
    // recomposition.
    val remembered = remember(data) { initialForm(book, data, request, editing, editingPersonId, today) }

    // Also keyed on `data`, so a fresh load resets the form to `remembered`, while a recreation
    // keeps the user's edits.
    var form by rememberSaveable(data) { mutableStateOf(remembered) }

    // The amount field's text and caret, kept beside the form.
    var amountInput by rememberSaveable(data, stateSaver = TextFieldValue.Saver) {
        // The caret starts after the prefilled text; for "12.50" the range is 5 to 5, so typing
        // appends.
        mutableStateOf(TextFieldValue(remembered.amountText, TextRange(remembered.amountText.length)))
    }

    // Opens the person picker at once when a new debt has no person and the
    // book has no people yet.
    var addingPerson by remember(data) {
        // For example, a new debt with no `personId` in a book whose people list was empty at load
        // time opens the picker straight away.
        mutableStateOf(request?.personId == null && editing == null && !data.hasPeople)
    }
    // `saving` and `failed` use plain `remember`, so they start false again after the sheet is
    // recreated.
    var saving by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // Set once Save is pressed while a field is still missing.
    var showMissing by remember { mutableStateOf(false) }

    // There is one requester for every `MissingField` entry, so `getValue` finds a requester for
    // whichever field `missingField` reports.
    val requesters = remember { MissingField.entries.associateWith { BringIntoViewRequester() } }
    val scope = rememberCoroutineScope()

    // `chosen` is looked up among the collected people; while that list is still the empty initial
    // value it is null, and the name given to `saveDebt` becomes "".
    val chosen = allPeople.firstOrNull { it.id == form.personId }
    // Places the selected person first when they are not among the recent people, so the selection
    // always has a chip.
    val chips = chipPeople(recentPeople, chosen)
    val amountMinor = form.amountMinor()
    // Null means nothing is missing; the Save button uses this to choose between saving and
    // pointing at a control.
    val missing = form.missingField()

    // Saves only once both an amount and a person are set.
    fun save() {
        // These early returns leave `saving` false; the Save button reaches `save()` only when
        // nothing is missing.
        val money = amountMinor ?: return
        val id = form.personId ?: return
        // `saving` is reset only on failure; after a successful save the button stays disabled, so
        // a second tap cannot record the debt twice while the caller handles `onSaved`.
        saving = true
        failed = false
        scope.launch {
            try {
                val name = chosen?.name ?: ""
                onSaved(saveDebt(book, services, form, money, id, name, editing, editedTitle))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure logs the exception, shows the error line and re-enables Save so the
                // user can try again.
                Log.e("DebtSheet", "save failed", e)
                failed = true
                saving = false
            }
        }
    }

    SheetFrame(
        title = stringResource(if (editing != null) R.string.debts_edit else R.string.debts_new),
        onCancel = onCancel,
        testTag = "debt-sheet",
    ) {
        // An edited debt shows its direction as a label only; the segmented control appears only
        // for new debts.
        if (editing != null) {
            // A saved debt keeps its direction; it is only named here.
            FieldLabel(
                stringResource(
                    if (form.direction == DebtDirection.OWED_TO_ME) {
                        R.string.debts_direction_owed_to_me
                    } else {
                        R.string.debts_direction_i_owe
                    },
                ),
            )
        } else {
            // The callback's flag is true for the first segment, which is "owed to me".
            Segmented(
                stringResource(R.string.debts_direction_owed_to_me),
                stringResource(R.string.debts_direction_i_owe),
                form.direction == DebtDirection.OWED_TO_ME,
                "debt-direction",
            ) { toMe ->
                form = form.withDirection(
                    if (toMe) DebtDirection.OWED_TO_ME else DebtDirection.I_OWE,
                )
            }
        }

        FieldLabel(stringResource(R.string.people_who))
        // This requester lets a Save with no person scroll the chip row into view.
        PillRow(Modifier.bringIntoViewRequester(requesters.getValue(MissingField.PERSON))) {
            for (person in chips) {
                Pill(
                    label = person.name,
                    selected = person.id == form.personId,
                    testTag = "debt-person-${person.name}",
                    // Editing keeps the debt on its person.
                    onClick = {
                        if (editing == null) {
                            // While editing, taps on other chips are ignored, so the selection
                            // never moves.
                            form = form.copy(personId = person.id)
                        }
                    },
                )
            }
            // The "other" chip, shown only for new debts, opens the person picker.
            if (editing == null) {
                ActionChip(
                    stringResource(R.string.people_other),
                    "debt-person-other",
                    { addingPerson = true },
                    true,
                )
            }
        }
        MissingLine(MissingField.PERSON, missing, showMissing)

        // Typing updates both `amountInput` and `form.amountText`, so the two hold the same text.
        // Changing currency runs the current text through `sanitizeAmount` with the new currency's
        // display decimals and stores the result in both. The field takes focus on its own only
        // for a new debt that already has a person and no amount.
        AmountField(
            value = amountInput,
            onValueChange = {
                amountInput = it
                form = form.copy(amountText = it.text)
            },
            currency = form.currency,
            onCurrencyChange = { code ->
                val clean = sanitizeAmount(amountInput.text, Currencies.find(code)!!.displayDecimals)
                // Drops what the new currency's decimals cannot hold.
                amountInput = amountInput.copy(text = clean)
                form = form.copy(amountText = clean, currency = code)
            },
            testTag = "debt-amount",
            autoFocus = form.personId != null && form.amountText.isEmpty() && editing == null,
            modifier = Modifier.bringIntoViewRequester(requesters.getValue(MissingField.AMOUNT)),
        )
        MissingLine(MissingField.AMOUNT, missing, showMissing)

        FieldLabel(stringResource(R.string.debts_for))
        // The cash and bank pills clear `categoryId`, so a category chosen under "something" does
        // not linger when that choice is dropped.
        PillRow {
            Pill(
                label = stringResource(R.string.place_cash),
                selected = form.what == DebtFor.CASH,
                testTag = "debt-for-cash",
                onClick = { form = form.copy(what = DebtFor.CASH, categoryId = null) },
            )
            Pill(
                label = stringResource(R.string.debts_for_bank),
                selected = form.what == DebtFor.BANK,
                testTag = "debt-for-bank",
                onClick = { form = form.copy(what = DebtFor.BANK, categoryId = null) },
            )
            // Returning to "something" keeps an earlier category if one is set; otherwise it takes
            // the first category offered for the current direction, or null when there is none.
            Pill(
                label = stringResource(R.string.debts_for_something),
                selected = form.what == DebtFor.SOMETHING,
                testTag = "debt-for-something",
                onClick = {
                    // Keeps the chosen category, else takes the direction's first.
                    val first = data.categoriesFor(form.direction).firstOrNull()
                    form = form.copy(what = DebtFor.SOMETHING, categoryId = form.categoryId ?: first?.id)
                },
            )
        }
        // The category row exists only for "something", so its requester has nothing to scroll to
        // in other modes.
        if (form.what == DebtFor.SOMETHING) {
            PillRow(Modifier.bringIntoViewRequester(requesters.getValue(MissingField.ABOUT))) {
                // Only the categories this direction offers.
                for (category in data.categoriesFor(form.direction)) {
                    Pill(
                        label = categoryName(category),
                        selected = form.categoryId == category.id,
                        testTag = "debt-category-${category.tagName}",
                        onClick = { form = form.copy(categoryId = category.id) },
                    )
                }
            }
            MissingLine(MissingField.ABOUT, missing, showMissing)
        }

        // The helper sentence appears only while the amount text yields a minor-unit value.
        amountMinor?.let { HelperLine(form, it) }

        PillRow {
            // Clearing the day falls back to today. A due date earlier than the new day is
            // dropped, compared as strings, which orders the days only when both use the same
            // fixed-width format.
            DateChip(
                value = form.day,
                placeholder = "",
                today = today,
                tag = "debt-day",
                onChange = {
                    val day = it ?: today
                    form = form.copy(
                        day = day,
                        // A due date can no longer sit behind the day it counts from.
                        dueOn = form.dueOn?.takeIf { due -> due >= day },
                    )
                },
            )
            // Passing `form.day` as `minDay` stops the picker from offering a due date before the
            // debt's day.
            DateChip(
                value = form.dueOn,
                placeholder = stringResource(R.string.debts_due_add),
                clearLabel = stringResource(R.string.debts_row_no_due),
                today = today,
                tag = "debt-due",
                minDay = form.day,
                onChange = { form = form.copy(dueOn = it) },
            )
            NoteChip(
                form.note,
                { form = form.copy(note = it) },
                "debt-note",
            )
        }

        // The cheque option is offered only for new debts, and `saveDebt` returns before it reads
        // `withCheque` when editing.
        if (editing == null) {
            WithChequeRow(isChecked = form.withCheque) {
                form = form.copy(withCheque = it)
            }
        }

        if (failed) {
            ErrorLine(stringResource(R.string.entry_save_failed), tag = "debt-save-error")
        }
        PrimaryButton(
            label = stringResource(R.string.entry_save),
            enabled = !saving,
            testTag = "debt-save",
            onClick = {
                if (missing == null) {
                    save()
                } else {
                    // Points at the missing control instead of saving.
                    showMissing = true
                    // `bringIntoView` suspends, so it runs in the composition scope; `showMissing`
                    // makes the missing-field lines appear.
                    scope.launch { requesters.getValue(missing).bringIntoView() }
                }
            },
        )
        // Delete is offered only while editing. On success it passes null to `onSaved`; on failure
        // it shows the same error line as a failed save, without logging.
        if (editing != null) {
            DestructiveButton(
                label = stringResource(R.string.common_delete),
                testTag = "debt-delete",
            ) {
                scope.launch {
                    try {
                        services.debts.delete(editing.id)
                        onSaved(null)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        failed = true
                    }
                }
            }
        }
    }

    // Picking a person selects them and closes the picker; dismissing it only closes it and leaves
    // the current selection in place.
    if (addingPerson) {
        PersonPickerSheet(
            book.id,
            services,
            allPeople,
            data.debts,
            { person: Person ->
                form = form.copy(personId = person.id)
                addingPerson = false
            },
        ) { addingPerson = false }
    }
}

/** A line under the fields that spells out the debt in words. */
@Composable
private fun HelperLine(form: DebtForm, minor: Long) {
    // Only plain given and received debts state the amount; credit sales and purchases use fixed
    // sentences, and every other kind falls to the credit-purchase text.
    val text = when (form.kind) {
        EntryKind.DEBT_GIVEN -> stringResource(R.string.debts_helper_given, moneyText(minor, form.currency))
        EntryKind.DEBT_RECEIVED -> stringResource(R.string.debts_helper_received, moneyText(minor, form.currency))
        EntryKind.CREDIT_SALE -> stringResource(R.string.debts_helper_credit_sale)
        else -> stringResource(R.string.debts_helper_credit_purchase)
    }
    Text(
        text = text,
        color = muted,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        modifier = Modifier.testTag("debt-helper"),
    )
}

/** A checkbox row asking to record a cheque along with the new debt. */
@Composable
private fun WithChequeRow(
    isChecked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // The whole row toggles the value, with a checkbox role for accessibility and a minimum height
    // of 48 dp.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        modifier = Modifier
            .heightIn(min = 48.dp)
            .testTag("debt-with-cheque")
            .clickable(role = Role.Checkbox) { onChange(!isChecked) },
    ) {
        // A null `onCheckedChange` leaves taps to the row, so the box and the label act as one
        // control.
        Checkbox(isChecked, null, Modifier.padding(end = 4.dp))
        Text(
            stringResource(R.string.debts_with_cheque),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * The person chips: the recent people, with the chosen person put first when
 * they are not among them, so the selection always has a chip.
 */
private fun chipPeople(recent: List<Person>, chosen: Person?): List<Person> =
    if (chosen == null || recent.any { it.id == chosen.id }) {
        // For example, with recent people [A, B], choosing A gives [A, B], while choosing C gives
        // [C, A, B].
        recent
    } else {
        listOf(chosen) + recent
    }

/**
 * The form the sheet opens with: the debt being edited, or the defaults from
 * the last choice, overlaid with what [request] carries.
 */
private fun initialForm(
    book: Book,
    data: DebtSheetData,
    request: SheetRequest.AddDebt?,
    editing: PersonEntry?,
    editingPersonId: String?,
    today: String,
): DebtForm {
    if (editing != null) {
        // The stored kind string is matched to an `EntryKind` by its `raw` value, and the
        // direction and funding mode are then derived from that kind.
        val kind = EntryKind.entries.first { it.raw == editing.kind }
        // An empty stored `categoryId` becomes null, and the person comes from `editingPersonId`
        // rather than from the entry itself.
        return DebtForm(
            direction = directionOf(kind),
            personId = editingPersonId,
            amountText = amountText(editing.amountMinor, editing.currency),
            currency = editing.currency,
            what = forOf(kind, editing.moneyAccount),
            categoryId = editing.categoryId.takeIf { it.isNotEmpty() },
            day = editing.occurredOn,
            dueOn = editing.dueOn,
            note = editing.note.orEmpty(),
            withCheque = false,
        )
    }

    // The last choice and the book type give the default direction, funding mode and category;
    // `categoriesFor` is passed in so the defaults can pick from the categories offered for each
    // direction.
    val defaults = debtDefaults(data.last, book.type, data::categoriesFor)
    // A currency carried by the request overrides the book's base currency, and a requested amount
    // is formatted in that currency.
    val currency = request?.currency ?: book.baseCurrency
    val form = DebtForm(
        direction = defaults.direction,
        personId = null,
        amountText = request?.amountMinor?.let { amountText(it, currency) } ?: "",
        currency = currency,
        what = defaults.what,
        categoryId = defaults.categoryId,
        day = request?.day ?: today,
        dueOn = null,
        note = "",
        withCheque = false,
    )
    // Without a requested person, the defaults stand as built.
    val personId = request?.personId ?: return form
    return openedFromPerson(form, personId, data, book.baseCurrency)
}

/**
 * Opening the sheet for a person: the direction follows where the book stands
 * with them, and a category the new direction lacks falls back to its first.
 */
private fun openedFromPerson(form: DebtForm, personId: String, data: DebtSheetData, base: String): DebtForm {
    // When `directionForBalance` gives null for the person's balance blocks, the default direction
    // is kept.
    val direction = directionForBalance(personBlocks(data.debts, personId, base)) ?: form.direction
    val categories = data.categoriesFor(direction)
    // For example, if category X is not offered for the new direction, the form takes the
    // direction's first category, or null when that list is empty.
    val keepsCategory = form.categoryId != null && categories.any { it.id == form.categoryId }
    val categoryId = if (form.what == DebtFor.SOMETHING) {
        if (keepsCategory) form.categoryId else categories.firstOrNull()?.id
    } else {
        // Forms not set to "something" never carry a category.
        null
    }
    return form.copy(direction = direction, personId = personId, categoryId = categoryId)
}

/** Writes the debt and returns what the caller shows after saving. */
private suspend fun saveDebt(
    book: Book,
    services: Services,
    form: DebtForm,
    amountMinor: Long,
    personId: String,
    personName: String,
    editing: PersonEntry?,
    editedTitle: String?,
): DebtSaved? {
    // Cash and bank map to fixed account names; "something" uses no account and is identified by
    // its category instead.
    val account = when (form.what) {
        DebtFor.CASH -> "cash"
        DebtFor.BANK -> "bank"
        DebtFor.SOMETHING -> null
    }
    val categoryId = if (form.what == DebtFor.SOMETHING) form.categoryId else null
    // The note is trimmed, and a blank note is stored as null, so "   " saves as no note.
    val note = form.note.trim().takeIf { it.isNotEmpty() }
    if (editing != null) {
        // An edit passes only the amount, currency, day, account, category, due date and note; the
        // kind and person are not sent.
        services.debts.edit(editing.id, amountMinor, form.currency, form.day, account, categoryId, form.dueOn, note)
        // With no `editedTitle` the edit returns null, so there is no notice; an edit never
        // carries a cheque prefill.
        return editedTitle?.let { DebtSaved(EntryEditedNotice(amountMinor, form.currency, it), null) }
    }
    // The returned entry id is used both by the undo action and by the cheque prefill.
    val entryId = services.debts.recordDebt(
        book.id, personId, form.kind, amountMinor, form.currency, form.day, account, categoryId, form.dueOn, note,
    )
    // Undoing the notice deletes the entry just recorded.
    val notice = EntrySavedNotice(amountMinor, form.currency, personName) { services.debts.delete(entryId) }
    val chequeDirection = if (form.direction == DebtDirection.OWED_TO_ME) {
        ChequeDirection.RECEIVED
    } else {
        ChequeDirection.WRITTEN
    }
    val cheque = if (form.withCheque) {
        // The prefill carries the new entry's id, so the cheque can be linked to this debt.
        ChequePrefill(personId, chequeDirection, amountMinor, form.currency, form.dueOn, entryId)
    } else {
        null
    }
    return DebtSaved(notice, cheque)
}
