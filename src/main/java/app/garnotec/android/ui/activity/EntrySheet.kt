/*
 * Shows one journal entry in a bottom sheet and lets the user edit or delete it. EntrySheet
 * collects the book's activity and categories, finds the entry by id, and shows either
 * EntryDetails or, while a money edit is in progress, MoneyEditSheet in its place. EntryDetails
 * picks an edit path from the entry's kind. A money edit starts in place by storing the same
 * starting form as both the original and the working form in EntrySheet, while other paths hand a
 * SheetRequest to onOpen. Delete and save run in coroutines tied to the composition, report
 * through onNotice, then call onClose. Cheque-made entries get ChequeActions instead of the edit
 * and delete buttons.
 */
package app.garnotec.android.ui.activity

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garnotec.android.R
import app.garnotec.android.data.ActivityEntry
import app.garnotec.android.data.Book
import app.garnotec.android.data.BookType
import app.garnotec.android.data.Category
import app.garnotec.android.data.PersonEntry
import app.garnotec.android.ui.EntryDeletedNotice
import app.garnotec.android.ui.EntryEditedNotice
import app.garnotec.android.ui.Notice
import app.garnotec.android.ui.Services
import app.garnotec.android.ui.categoryName
import app.garnotec.android.ui.moneyText
import app.garnotec.android.ui.rememberToday
import app.garnotec.android.ui.tagName
import app.garnotec.android.ui.debts.sanitizeAmount
import app.garnotec.android.ui.form.AmountField
import app.garnotec.android.ui.form.DateChip
import app.garnotec.android.ui.form.DestructiveButton
import app.garnotec.android.ui.form.ErrorLine
import app.garnotec.android.ui.form.FieldLabel
import app.garnotec.android.ui.form.NoteChip
import app.garnotec.android.ui.form.Pill
import app.garnotec.android.ui.form.PillRow
import app.garnotec.android.ui.form.PostingEdit
import app.garnotec.android.ui.form.PrimaryButton
import app.garnotec.android.ui.form.Segmented
import app.garnotec.android.ui.form.SheetFrame
import app.garnotec.android.ui.form.SheetRequest
import app.garnotec.android.ui.theme.clay
import app.garnotec.android.ui.theme.green
import app.garnotec.android.ui.theme.ink
import app.garnotec.android.ui.theme.inkSoft
import app.garnotec.android.ui.theme.muted
import app.garnotec.core.ActivityRow
import app.garnotec.core.ActivityStyle
import app.garnotec.core.Currencies
import app.garnotec.core.EntryEditPath
import app.garnotec.core.MoneyDirection
import app.garnotec.core.activityRow
import app.garnotec.core.entryEditPath
import java.time.ZoneId
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Details for one journal row, swapped for the money edit form while a cash
 * movement is being edited.
 */
@Composable
fun EntrySheet(
    book: Book,
    services: Services,
    entryId: String,
    onOpen: (SheetRequest) -> Unit,
    onOpenCheque: (personId: String?, chequeId: String?) -> Unit,
    onNotice: (Notice?) -> Unit,
    onClose: () -> Unit,
) {
    // Each flow is remembered per book id, so recompositions keep one collection, and a new one
    // starts only when the book changes; the null initial value means "not loaded yet", which is
    // kept apart from an empty list.
    val entries by remember(book.id) { services.entries.activity(book.id) }
        .collectAsState(initial = null)
    val categories by remember(book.id) { services.books.categories(book.id) }
        .collectAsState(initial = null)
    // The form as it was when editing started.
    var editOriginal by rememberSaveable { mutableStateOf<MoneyEditForm?>(null) }
    // The form as the user is changing it.
    var editing by rememberSaveable { mutableStateOf<MoneyEditForm?>(null) }
    val today = rememberToday()

    // Wait for the journal and its categories before deciding to show nothing.
    val all = entries
    val allCategories = categories
    // Returning here renders nothing and leaves the sheet open; closing is only decided once both
    // lists have loaded and the entry is still missing from them.
    if (all == null || allCategories == null) return
    val labels = rememberActivityLabels(book, allCategories, today)
    // Linear search by id; the result is null when the loaded journal no longer holds this entry,
    // for example after it was deleted elsewhere.
    val entry = all.find { it.entry.id == entryId }
    val row = entry?.let { activityRow(it.entry) }

    // While a money edit is open, the edit form replaces the details.
    val currentEdit = editing
    val currentOriginal = editOriginal
    // Both forms are saveable, so an edit in progress survives recreation. This check runs before
    // the missing-entry check below, so an open edit form stays on screen even if the entry drops
    // out of the journal list.
    if (currentEdit != null && currentOriginal != null) {
        MoneyEditSheet(
            services = services,
            entryId = entryId,
            original = currentOriginal,
            form = currentEdit,
            onFormChange = { editing = it },
            categories = allCategories,
            labels = labels,
            isShop = book.type == BookType.SHOP,
            onNotice = onNotice,
            onClose = onClose,
        )
        return
    }

    // LaunchedEffect keyed on Unit calls onClose once when this branch first composes, not on
    // every recomposition while the list still lacks the entry.
    if (entry == null || row == null) {
        // The entry is gone: close rather than render an empty one.
        LaunchedEffect(Unit) { onClose() }
        return
    }

    // The edit callback sets the original and the working form to the same start value, so the
    // original stays as the baseline that MoneyEditSheet compares changes against.
    EntryDetails(
        book = book,
        services = services,
        entry = entry,
        row = row,
        labels = labels,
        onEditMoney = { start ->
            editOriginal = start
            editing = start
        },
        onOpen = onOpen,
        onOpenCheque = onOpenCheque,
        onNotice = onNotice,
        onClose = onClose,
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EntryDetails(
    book: Book,
    services: Services,
    entry: ActivityEntry,
    row: ActivityRow,
    labels: ActivityLabels,
    onEditMoney: (MoneyEditForm) -> Unit,
    onOpen: (SheetRequest) -> Unit,
    onOpenCheque: (personId: String?, chequeId: String?) -> Unit,
    onNotice: (Notice?) -> Unit,
    onClose: () -> Unit,
) {
    // The delete guard uses plain remember and so resets on recreation, while the two error flags
    // are saveable and stay visible across it.
    var isDeleting by remember { mutableStateOf(false) }
    var hasDeleteFailed by rememberSaveable { mutableStateOf(false) }
    var hasEditFailed by rememberSaveable { mutableStateOf(false) }
    // Cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()

    val title = labels.title(entry, row)
    val edited = labels.editedLine(entry, ZoneId.systemDefault())
    val entryId = entry.entry.id

    // Kinds for which entryEditPath returns null do nothing on tap. The old error is cleared
    // before the coroutine starts, so a retry hides the previous failure.
    fun startEditing() {
        val path = entryEditPath(entry.entry.kind) ?: return
        hasEditFailed = false
        scope.launch {
            try {
                val personId = entry.personId
                // The person's entry is looked up only for debt and payment paths; every other
                // path skips the suspend query.
                val debtEntry =
                    if (path == EntryEditPath.DEBT || path == EntryEditPath.PAYMENT) {
                        personEntry(services, book, entry)
                    } else {
                        null
                    }
                // A debt or payment can't open without its person and their entry.
                if (
                    (path == EntryEditPath.DEBT || path == EntryEditPath.PAYMENT) &&
                    (debtEntry == null || personId == null)
                ) {
                    hasEditFailed = true
                    return@launch
                }
                when (path) {
                    // A money edit does not go through onOpen: it switches EntrySheet into its
                    // in-place edit form.
                    EntryEditPath.MONEY -> onEditMoney(MoneyEditForm.of(entry, row))
                    EntryEditPath.TRANSFER -> onOpen(transferRequest(entry, row))
                    EntryEditPath.OWNER -> onOpen(ownerRequest(entry, row))
                    // The checks above ensure debtEntry and personId are non-null for DEBT and PAYMENT,
                    // so these `!!` never throw.
                    EntryEditPath.DEBT -> onOpen(
                        SheetRequest.EditDebt(
                            debtEntry!!,
                            personId!!,
                            title,
                        ),
                    )
                    // Unlike the debt path, the payment request takes debtEntry as it is, with no
                    // non-null assertion.
                    EntryEditPath.PAYMENT -> onOpen(
                        SheetRequest.Payment(
                            personId!!,
                            debtEntry,
                            title,
                        ),
                    )
                    // Cheque rows open through ChequeActions instead.
                    EntryEditPath.CHEQUE -> Unit
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving composition stops the coroutine;
                // otherwise the general catch below would swallow it and show an edit error.
                throw e
            } catch (e: Exception) {
                Log.e("EntrySheet", "opening the edit failed", e)
                // The flag shows the edit error line above the buttons on the next recomposition.
                hasEditFailed = true
            }
        }
    }

    fun delete() {
        // Ignore taps while a delete is running.
        if (isDeleting) return
        // The flag is set synchronously before launching, so a second tap that arrives before the
        // coroutine runs is already ignored.
        isDeleting = true
        scope.launch {
            try {
                // The order is delete, then offer undo through a notice whose action restores the
                // same id, then close. On success the guard is never reset, because the sheet is
                // leaving.
                services.entries.softDelete(entryId)
                onNotice(EntryDeletedNotice { services.entries.restore(entryId) })
                onClose()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("EntrySheet", "delete failed", e)
                hasDeleteFailed = true
                // Resetting the guard after a failure lets the user tap Delete again to retry.
                isDeleting = false
            }
        }
    }

    // skipPartiallyExpanded makes the sheet open straight to its full height rather than stopping
    // halfway.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // Modifier order matters here: the navigation-bar padding sits outside the scroll, while
        // the two paddings after verticalScroll apply to the scrolled content, so the bottom 16dp
        // scrolls along with the rows.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .testTag("entry-sheet")
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.activity_entry_title),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 26.sp,
                    modifier = Modifier.weight(1f),
                )
                // The 48dp minimum height keeps the Close button a full touch target.
                TextButton(
                    onClick = onClose,
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("entry-close"),
                ) { Text(stringResource(R.string.settings_close)) }
            }

            AmountLine(row)

            Text(
                title,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 28.sp,
                modifier = Modifier.testTag("entry-title"),
            )

            // One row per fact, with the label on the left and the value on the right; each value
            // gets a test tag built from the fact id.
            for (fact in labels.facts(entry, row)) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 32.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        fact.label,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = muted,
                        lineHeight = 20.sp,
                    )
                    // weight(1f) gives the value all the width the label leaves, so long values
                    // wrap and end-align instead of pushing the label aside.
                    Text(
                        fact.value,
                        fontSize = 16.sp,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("entry-fact-${fact.id}"),
                        textAlign = TextAlign.End,
                        lineHeight = 24.sp,
                    )
                }
            }

            if (edited != null) {
                Text(
                    edited,
                    fontSize = 14.sp,
                    color = muted,
                    lineHeight = 20.sp,
                    modifier = Modifier.testTag("entry-edited-on"),
                )
            }

            // Entries made from a cheque stay visible here but their controls live
            // on the cheque that owns them.
            if (labels.isMadeByCheque(entry)) {
                ChequeActions(entry, onOpenCheque)
            } else {
                // The error lines sit above the buttons, and each stays until its own action is
                // tried again.
                if (hasDeleteFailed) {
                    ErrorLine(stringResource(R.string.activity_delete_failed), "entry-delete-failed")
                }
                if (hasEditFailed) {
                    ErrorLine(stringResource(R.string.entry_save_failed), "entry-edit-failed")
                }
                // The Edit button is always enabled; kinds with no edit path simply do nothing
                // when it is tapped.
                PrimaryButton(
                    stringResource(R.string.activity_edit),
                    true,
                    "entry-edit",
                ) { startEditing() }
                DestructiveButton(
                    stringResource(R.string.common_delete),
                    "entry-delete",
                ) { delete() }
            }
        }
    }
}

@Composable
private fun AmountLine(row: ActivityRow) {
    // Money in is green with a down arrow, money out is clay with an up arrow, and neutral rows
    // use ink with a swap icon.
    val color = when (row.style) {
        ActivityStyle.MONEY_IN -> green
        ActivityStyle.MONEY_OUT -> clay
        ActivityStyle.NEUTRAL -> ink
    }
    val icon = when (row.style) {
        ActivityStyle.MONEY_IN -> R.drawable.ic_arrow_down
        ActivityStyle.MONEY_OUT -> R.drawable.ic_arrow_up
        ActivityStyle.NEUTRAL -> R.drawable.ic_swap
    }
    // Merging descendants makes the icon and amount one accessibility node; the icon has no
    // description because the amount text carries the meaning.
    Row(
        Modifier
            .testTag("entry-amount")
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            tint = color,
            modifier = Modifier.size(22.dp),
        )
        // The third argument is true only for rows with a direction, so neutral rows are formatted
        // differently from money in and out.
        Text(
            moneyText(row.signedMinor, row.currency, row.style != ActivityStyle.NEUTRAL),
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
            color = color,
            lineHeight = 38.sp,
        )
    }
}

/**
 * Cheque-backed rows: a note, and a button to the cheque when its person can
 * be opened.
 */
@Composable
private fun ChequeActions(
    entry: ActivityEntry,
    onOpenCheque: (personId: String?, chequeId: String?) -> Unit,
) {
    Text(
        stringResource(R.string.activity_cheque_made),
        fontSize = 15.sp,
        lineHeight = 22.sp,
        color = inkSoft,
    )
    // Without an openable person id, the cheque note shows with no button.
    val personId = entry.openablePersonId ?: return
    PrimaryButton(
        stringResource(R.string.activity_open_cheque),
        true,
        "entry-open-cheque",
    ) { onOpenCheque(personId, entry.chequeId) }
}

/**
 * Re-opens the transfer sheet in edit mode for this entry, with the absolute
 * amount and the row's place, cash when it has none.
 */
private fun transferRequest(entry: ActivityEntry, row: ActivityRow): SheetRequest.Transfer {
    // The entry's note becomes an empty string when absent, so the edit posting always carries
    // non-null text.
    val ledgerEntry = entry.entry
    return SheetRequest.Transfer(
        abs(row.signedMinor),
        row.currency,
        ledgerEntry.occurredOn,
        PostingEdit(ledgerEntry.id, entry.note ?: "", row.moneyPlace ?: "cash"),
    )
}

/** Re-opens the owner-movement sheet in edit mode for this entry. */
private fun ownerRequest(entry: ActivityEntry, row: ActivityRow): SheetRequest.Owner {
    // The first argument is true only for the kind "owner_capital" and false for every other owner
    // kind. The amount is absolute, so a signedMinor of -5000 is sent as 5000.
    val ledgerEntry = entry.entry
    return SheetRequest.Owner(
        ledgerEntry.kind == "owner_capital",
        abs(row.signedMinor),
        row.currency,
        ledgerEntry.occurredOn,
        PostingEdit(ledgerEntry.id, entry.note ?: "", row.moneyPlace ?: "cash"),
    )
}

/** The person's debt entry behind this row, or null when it has no person or none matches. */
private suspend fun personEntry(services: Services, book: Book, entry: ActivityEntry): PersonEntry? =
    entry.personId?.let { person ->
        services.debts.personEntries(book.id, person).first().firstOrNull { it.id == entry.entry.id }
    }

/**
 * Edit a cash movement in place. Other kinds re-open their own forms.
 */
@Composable
private fun MoneyEditSheet(
    services: Services,
    entryId: String,
    original: MoneyEditForm,
    form: MoneyEditForm,
    onFormChange: (MoneyEditForm) -> Unit,
    categories: List<Category>,
    labels: ActivityLabels,
    isShop: Boolean,
    onNotice: (Notice?) -> Unit,
    onClose: () -> Unit,
) {
    // The field keeps its own TextFieldValue so that cursor and selection survive recreation; it
    // starts with the cursor after the form's amount text, and each change updates both it and the
    // form.
    val amountState = rememberSaveable(stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue(form.amountText, TextRange(form.amountText.length)))
    }
    // Like the delete guard, the submitting flag uses plain remember, while saveFailed is
    // saveable.
    var isSubmitting by remember { mutableStateOf(false) }
    var saveFailed by rememberSaveable { mutableStateOf(false) }
    val today = rememberToday()
    val scope = rememberCoroutineScope()

    fun save() {
        // Save returns without doing anything when the amount text does not parse or no category
        // is chosen.
        val amount = form.parsedAmount() ?: return
        val category = form.categoryId ?: return
        saveFailed = false
        // Setting the flag before launching disables Save through canSave, which blocks a second
        // submit while the update runs.
        isSubmitting = true
        scope.launch {
            try {
                services.entries.updateMoneyEntry(
                    entryId,
                    form.direction,
                    amount,
                    form.currency,
                    category,
                    form.day,
                    form.trimmedNote(),
                    form.moneyPlace,
                )
                // The notice carries the saved amount, currency and category name, with an empty
                // name when the labels cannot resolve the category id.
                onNotice(
                    EntryEditedNotice(
                        amount,
                        form.currency,
                        labels.categoryName(category) ?: "",
                    ),
                )
                onClose()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("EntrySheet", "edit failed", e)
                saveFailed = true
                isSubmitting = false
            }
        }
    }

    // The original form is passed in alongside the working form, so the save rule can compare the
    // two as well as check the category list.
    val canSave = form.canSave(original, categories) && !isSubmitting
    SheetFrame(
        stringResource(R.string.activity_edit_title),
        onClose,
        "entry-edit-sheet",
        {
            if (saveFailed) {
                ErrorLine(stringResource(R.string.entry_save_failed), "entry-save-error")
            }
            PrimaryButton(stringResource(R.string.entry_save), canSave, "entry-save") { save() }
        },
    ) {
        // The boolean means money out is selected, and the callback maps true back to MONEY_OUT
        // and false to MONEY_IN.
        Segmented(
            stringResource(R.string.entry_type_out),
            stringResource(R.string.entry_type_in),
            form.direction == MoneyDirection.MONEY_OUT,
            "edit-type",
        ) { onFormChange(form.withDirection(if (it) MoneyDirection.MONEY_OUT else MoneyDirection.MONEY_IN)) }

        AmountField(
            amountState.value,
            {
                amountState.value = it
                onFormChange(form.copy(amountText = it.text))
            },
            form.currency,
            { code ->
                val text = amountState.value.text
                // On a currency switch, the current text is re-sanitized to the new currency's
                // display decimals before both the field and the form are updated, so the two
                // never disagree on the amount text.
                val currency = Currencies.find(code)!!
                val sanitized = sanitizeAmount(text, currency.displayDecimals)
                amountState.value = amountState.value.copy(text = sanitized)
                onFormChange(form.copy(amountText = sanitized, currency = code))
            },
            "edit-amount",
            false,
        )

        FieldLabel(stringResource(R.string.entry_category))
        PillRow {
            // The original category id is passed along with the full list, so which pills appear
            // can depend on the category the entry started with.
            for (category in form.visibleCategories(categories, original.categoryId)) {
                Pill(
                    categoryName(category),
                    form.categoryId == category.id,
                    "edit-category-${category.tagName}",
                    { onFormChange(form.copy(categoryId = category.id)) },
                )
            }
        }

        FieldLabel(stringResource(R.string.entry_place))
        PillRow {
            // Shop books label the cash place as the drawer, but the stored value stays "cash"
            // either way.
            val cashPlaceLabel = if (isShop) R.string.place_drawer else R.string.place_cash
            Pill(
                stringResource(cashPlaceLabel),
                form.moneyPlace == "cash",
                "edit-place-cash",
                { onFormChange(form.copy(moneyPlace = "cash")) },
            )
            Pill(
                stringResource(R.string.place_bank),
                form.moneyPlace == "bank",
                "edit-place-bank",
                { onFormChange(form.copy(moneyPlace = "bank")) },
            )
        }

        PillRow {
            // A null day from the chip is ignored, so the form always keeps a day.
            DateChip(form.day, "", today, "edit-day", { day ->
                if (day != null) onFormChange(form.copy(day = day))
            })
            // The note is stored as typed; trimming happens only when saving, through trimmedNote.
            NoteChip(form.note, { onFormChange(form.copy(note = it)) }, "edit-note")
        }
    }
}
