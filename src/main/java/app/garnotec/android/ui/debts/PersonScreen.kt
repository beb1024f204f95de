/*
 * Builds one person's page from five flows and the rate state, and handles every action on it. The
 * data becomes a flat list of PersonRow values: the balance, open cheque cards, the add link, the
 * cleared toggle and cards, and the history. The LazyColumn draws that list through PersonItemKey,
 * PersonItemType and PersonItemContent. Page state is held in MutableState objects: card feedback,
 * the page error line, the cleared toggle, the scroll target and the open sheet. These are passed
 * to helpers such as actionsFor, onHistoryTap and openSheet, which change them on taps. Cheque
 * status changes and deletions run in the screen's coroutine scope and report failures on the page
 * line.
 */
package app.garnotec.android.ui.debts

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

import app.garnotec.android.R
import app.garnotec.android.data.Book
import app.garnotec.android.data.ChequeRecord
import app.garnotec.android.data.PersonEntry
import app.garnotec.android.data.cleanPersonName
import app.garnotec.android.data.isValidPersonName
import app.garnotec.android.ui.MoneyText
import app.garnotec.android.ui.Notice
import app.garnotec.android.ui.NoticeBar
import app.garnotec.android.ui.Services
import app.garnotec.android.ui.amountInBase
import app.garnotec.android.ui.categoryName
import app.garnotec.android.ui.cheques.CardNotice
import app.garnotec.android.ui.cheques.ChequeCardActions
import app.garnotec.android.ui.cheques.deleteChequeRecord
import app.garnotec.android.ui.cheques.ReminderOffSheet
import app.garnotec.android.ui.cheques.bouncedCards
import app.garnotec.android.ui.cheques.clearedCards
import app.garnotec.android.ui.cheques.waitingCards
import app.garnotec.android.ui.dayLabel
import app.garnotec.android.ui.effectiveRatesOf
import app.garnotec.android.ui.form.ChequePrefill
import app.garnotec.android.ui.form.ChoiceSheet
import app.garnotec.android.ui.form.DestructiveButton
import app.garnotec.android.ui.form.ErrorLine
import app.garnotec.android.ui.form.FieldLabel
import app.garnotec.android.ui.form.PrimaryButton
import app.garnotec.android.ui.form.SheetFrame
import app.garnotec.android.ui.form.SheetRequest
import app.garnotec.android.ui.home.card
import app.garnotec.android.ui.moneyText
import app.garnotec.android.ui.rememberToday
import app.garnotec.android.ui.stringByKey
import app.garnotec.android.ui.theme.clay
import app.garnotec.android.ui.theme.green
import app.garnotec.android.ui.theme.hairline
import app.garnotec.android.ui.theme.ink
import app.garnotec.android.ui.theme.muted
import app.garnotec.core.ChequeAction
import app.garnotec.core.ChequeDirection
import app.garnotec.core.EntryEditPath
import app.garnotec.core.PersonDebt
import app.garnotec.core.entryEditPath
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One person's page: their balance per currency, their cheques (waiting, bounced, then the
 * cleared ones behind a toggle) and their history, with the pay, add and person actions.
 */
@Composable
fun PersonScreen(
    book: Book,
    services: Services,
    personId: String,
    chequeId: String?,
    notice: Notice?,
    dismissNotice: () -> Unit,
    openSheet: (SheetRequest) -> Unit,
    onBack: () -> Unit,
) {
    // Book-wide flows are keyed by book, and per-person flows also by personId, so a new route
    // starts fresh collections. Every value is null until its first emission.
    val people by remember(book.id) { services.people.people(book.id) }.collectAsState(initial = null)
    val debts by remember(book.id) { services.debts.personDebts(book.id) }.collectAsState(initial = null)
    val personEntries by remember(book.id, personId) { services.debts.personEntries(book.id, personId) }
        .collectAsState(initial = null)
    val personCheques by remember(book.id, personId) { services.cheques.personCheques(book.id, personId) }
        .collectAsState(initial = null)
    val categories by remember(book.id) { services.books.categories(book.id) }.collectAsState(initial = null)
    val rateState by remember { services.rates.state() }.collectAsState(initial = null)
    val today = rememberToday()
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Card feedback and the page line are remembered per person and are lost on recreation. The
    // cleared toggle and the open sheet survive it through rememberSaveable.
    val feedback = remember(personId) { mutableStateOf(CardFeedback()) }
    val pageLine = remember(personId) { mutableStateOf<PageLine?>(null) }
    val isClearedOpen = rememberSaveable(personId) { mutableStateOf(false) }
    // The route's cheque is the first scroll target.
    val scrollTarget = remember(personId, chequeId) { mutableStateOf(chequeId) }
    // null means no sheet is shown.
    val sheet = rememberSaveable(personId) { mutableStateOf<PersonSheet?>(null) }
    // Re-read on resume, since reminders can be allowed in the system settings meanwhile.
    var areRemindersOn by remember { mutableStateOf(services.reminders.notificationsAllowed()) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { areRemindersOn = services.reminders.notificationsAllowed() }

    // Nothing is drawn until every flow has emitted once; an archived person draws nothing.
    val person = people?.firstOrNull { it.id == personId } ?: return
    val entries = personEntries ?: return
    val cheques = personCheques ?: return
    val allDebts = debts ?: return
    // Categories are indexed by id for the history titles.
    val categoryById = (categories ?: return).associateBy { it.id }
    // The rates are used to show each foreign balance in the base currency.
    val rates = effectiveRatesOf(rateState)

    // This person's per-currency balances. An empty list means settled, which also hides the pay
    // button.
    val blocks = personBlocks(allDebts, personId, book.baseCurrency)
    // The cheque whose card shows a cleared or bounced confirmation, if any.
    val noticedId = feedback.value.notice?.let { chequeId(it) }
    val clearedAll = clearedCards(cheques)
    // A card showing its confirmation stays among the open cards, so its undo stays in reach.
    val open = waitingCards(cheques) + clearedAll.filter { it.id == noticedId } + bouncedCards(cheques)
    // The noticed card is left out here so it is not drawn twice. For example, with cleared cards
    // A and B and a cleared notice on B, open holds B and the toggle counts 1.
    val cleared = clearedAll.filter { it.id != noticedId }
    // Entries and cheques are merged into history rows, titled through categoryById.
    val history = historyRows(entries, cheques, categoryById)
    // Rows are added in screen order. Each PersonRow key must be unique, because the list keys its
    // items by them.
    val rows = buildList {
        add(PersonRow.Balance(blocks))
        open.forEach { add(PersonRow.Cheque(it)) }
        add(PersonRow.AddCheque)
        // The toggle shows only when some cleared card is outside the open ones. The cleared cards
        // follow it only while it is open.
        if (cleared.isNotEmpty()) add(PersonRow.ClearedToggle(cleared.size))
        if (isClearedOpen.value) cleared.forEach { add(PersonRow.Cheque(it)) }
        // The history heading is always present and is told whether to show the empty line.
        add(PersonRow.HistoryHeader(history.isEmpty()))
        history.forEachIndexed { index, row -> add(PersonRow.History(row, index)) }
    }

    // Scrolls to the targeted cheque card, opening the cleared section first when it sits there.
    LaunchedEffect(scrollTarget.value, rows.size) {
        // Without a target the effect does nothing.
        val target = scrollTarget.value ?: return@LaunchedEffect
        // Opening the section changes rows.size, which restarts this effect. The next run finds
        // the card and scrolls.
        if (!isClearedOpen.value && cleared.any { it.id == target }) {
            isClearedOpen.value = true
            return@LaunchedEffect
        }
        // Cards are found by the key "cheque-" plus the id. If no card matches, the target is
        // still cleared, so the effect stops retrying.
        val at = rows.indexOfFirst { it.key == "cheque-$target" }
        if (at >= 0) listState.animateScrollToItem(at)
        scrollTarget.value = null
    }

    Column(modifier = Modifier.fillMaxSize().testTag("person-screen")) {
        // The top bar's menu sets the sheet directly.
        PersonTopBar(person.name, onBack) { sheet.value = it }
        LazyColumn(
            modifier = Modifier.weight(1f),
            state = listState,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
        ) {
            // The item count is rows.size. The key and content type come from wrappers over rows,
            // and PersonItemContent draws the row at each index with all page state passed
            // through.
            items(rows.size, PersonItemKey({ _, row -> (row as PersonRow).key }, rows), PersonItemType(rows)) { index ->
                PersonItemContent(
                    rows, book, rates, today, areRemindersOn, isClearedOpen, openSheet, personId, history, cleared,
                    entries, feedback, pageLine, scope, services, sheet, scrollTarget, index,
                )
            }
        }
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // DELETE_BLOCKED has its own message. Any other line shows the generic action failure.
            pageLine.value?.let { line ->
                ErrorLine(
                    stringResource(
                        if (line == PageLine.DELETE_BLOCKED) R.string.people_delete_blocked else R.string.cheques_action_failed,
                    ),
                    "person-page-line",
                )
            }
            // The notice is owned by the caller, which also dismisses it.
            notice?.let { NoticeBar(it, dismissNotice) }
            // The pay action shows only while something is open with this person.
            if (blocks.isNotEmpty()) {
                PrimaryButton(stringResource(R.string.debts_person_pay), true, "person-pay") {
                    // With four arguments this call resolves to the top-level openSheet helper,
                    // not the one-argument openSheet parameter. It clears card feedback and the
                    // page line before the sheet opens.
                    openSheet(openSheet, feedback, pageLine, SheetRequest.Payment(personId))
                }
            }
            // Unlike pay, adding a debt is offered whether or not anything is open.
            Text(
                stringResource(R.string.debts_add),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("person-add-debt")
                    .clickable(role = Role.Button) {
                        openSheet(openSheet, feedback, pageLine, SheetRequest.AddDebt(personId))
                    }
                    .padding(vertical = 12.dp),
                color = green,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 24.sp,
            )
        }
    }

    // At most one sheet shows at a time, chosen by sheet.value. Each one closes by setting it back
    // to null.
    when (val shown = sheet.value) {
        null -> Unit
        // The rename sheet gets the current name to start from.
        PersonSheet.Rename -> RenameSheet(services, book.id, personId, person.name) { sheet.value = null }
        PersonSheet.DeletePerson -> ChoiceSheet(
            stringResource(R.string.people_delete),
            stringResource(R.string.people_delete_confirm, person.name),
            "person-delete-sheet",
            { sheet.value = null },
        ) {
            DestructiveButton(stringResource(R.string.people_delete), "person-delete-confirm") {
                // On success the sheet closes and the page goes back. On the onClose path the
                // sheet closes and the delete-blocked line shows.
                scope.launch {
                    deletePerson(
                        services, personId,
                        onDeleted = { sheet.value = null; onBack() },
                        onClose = { sheet.value = null; pageLine.value = PageLine.DELETE_BLOCKED },
                    )
                }
            }
        }
        is PersonSheet.DeleteCheque -> DeleteChequeSheet(services, shown.cheque, entries, pageLine) { sheet.value = null }
        // The permission is read again once this sheet closes, since it may have changed through
        // it.
        PersonSheet.ReminderOff -> ReminderOffSheet(services) {
            sheet.value = null
            areRemindersOn = services.reminders.notificationsAllowed()
        }
        is PersonSheet.ReverseCheque -> ChoiceSheet(
            stringResource(R.string.cheques_reversed_title),
            stringResource(reversedBody(shown.cheque), moneyText(shown.cheque.amountMinor, shown.cheque.currency)),
            "cheque-reverse-sheet",
            { sheet.value = null },
        ) {
            // Confirming marks a cleared cheque as bounced. On success any card notice is dropped.
            // On failure the page line shows the action failure.
            DestructiveButton(stringResource(R.string.cheques_reversed_yes), "cheque-reverse-confirm") {
                scope.launch {
                    bounceChequeAfterClearing(
                        services, shown.cheque,
                        onClose = { sheet.value = null; feedback.value = CardFeedback() },
                        onFailed = { sheet.value = null; pageLine.value = PageLine.ACTION_FAILED },
                    )
                }
            }
        }
    }
}

/** The body of the bounced-after-clearing confirmation, by direction and whether it was counted. */
private fun reversedBody(cheque: ChequeRecord): Int {
    // Direction is stored as raw text, so it is compared with RECEIVED.raw.
    val isIn = cheque.direction == ChequeDirection.RECEIVED.raw
    return when {
        // A cheque with a category picks the counted bodies. For example, a received cheque with a
        // category gives cheques_reversed_body_counted_in, and without one gives
        // cheques_reversed_body_in.
        cheque.categoryId != null -> if (isIn) R.string.cheques_reversed_body_counted_in else R.string.cheques_reversed_body_counted_out
        else -> if (isIn) R.string.cheques_reversed_body_in else R.string.cheques_reversed_body_out
    }
}

/** Back, the person's name and the menu with rename and delete. */
@Composable
private fun PersonTopBar(name: String, onBack: () -> Unit, onSheet: (PersonSheet) -> Unit) {
    // The menu's open state is local to the bar.
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 48dp touch target around the 24dp back icon.
        Box(
            modifier = Modifier
                .size(48.dp)
                .testTag("person-back")
                .clickable(role = Role.Button, onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_back),
                contentDescription = stringResource(R.string.common_back),
                modifier = Modifier.size(24.dp),
            )
        }
        // The name takes the remaining width on a single line and is marked as a heading.
        Text(
            name,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 26.sp,
            maxLines = 1,
            modifier = Modifier.weight(1f).padding(start = 4.dp).testTag("person-name").semantics { heading() },
        )
        // The outer Box anchors the DropdownMenu to the menu button.
        Box {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .testTag("person-menu")
                    .clickable(role = Role.Button) { menuOpen = true },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_more),
                    contentDescription = stringResource(R.string.debts_person_menu),
                    modifier = Modifier.size(24.dp),
                )
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Each item closes the menu before asking for its sheet.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.people_rename), fontSize = 16.sp) },
                    onClick = { menuOpen = false; onSheet(PersonSheet.Rename) },
                    modifier = Modifier.testTag("person-rename"),
                )
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.people_delete), fontSize = 16.sp) },
                    onClick = { menuOpen = false; onSheet(PersonSheet.DeletePerson) },
                    modifier = Modifier.testTag("person-delete"),
                )
            }
        }
    }
}

/** The rename form: the cleaned name is checked against the book's other names as it is typed. */
@Composable
private fun RenameSheet(services: Services, bookId: String, personId: String, name: String, onClose: () -> Unit) {
    // typed survives recreation. The taken and failed flags do not.
    var typed by rememberSaveable { mutableStateOf(name) }
    val isTaken = remember { mutableStateOf(false) }
    val hasFailed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val clean = cleanPersonName(typed)
    // Keyed on the cleaned name, so a change that cleaning removes does not start a new check. A
    // changed name cancels the check still running and starts another.
    LaunchedEffect(clean) { checkNameTaken(services, bookId, clean, personId, isTaken) }
    SheetFrame(stringResource(R.string.people_rename), onClose, "person-rename-sheet") {
        FieldLabel(stringResource(R.string.people_name))
        OutlinedTextField(
            typed,
            { typed = it },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("person-name-field"),
        )
        if (isTaken.value) ErrorLine(stringResource(R.string.people_name_taken), "person-name-taken")
        if (hasFailed.value) ErrorLine(stringResource(R.string.entry_save_failed), "person-rename-error")
        // Save needs a name that isValidPersonName accepts and that is not flagged as taken.
        PrimaryButton(
            stringResource(R.string.entry_save),
            isValidPersonName(clean) && !isTaken.value,
            "person-rename-save",
        ) {
            // Runs in this sheet's scope. renamePerson receives onClose and the failed flag it may
            // set.
            scope.launch { renamePerson(services, personId, clean, onClose, hasFailed) }
        }
    }
}

/** Deleting a cheque: alone, or with the debt it was recorded against while that debt is live. */
@Composable
private fun DeleteChequeSheet(
    services: Services,
    cheque: ChequeRecord,
    entries: List<PersonEntry>,
    pageLine: MutableState<PageLine?>,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Both paths run in this sheet's scope. withDebt calls services.cheques.delete with true, and
    // the plain path goes through deleteChequeRecord.
    fun delete(withDebt: Boolean) {
        scope.launch {
            try {
                if (withDebt) services.cheques.delete(cheque.id, true) else deleteChequeRecord(services, cheque.id)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that it is not shown as a failure.
                throw e
            } catch (e: Exception) {
                Log.e("PersonScreen", "delete cheque failed", e)
                // A failure is shown on the page line, not in this sheet.
                pageLine.value = PageLine.ACTION_FAILED
            }
            // The sheet closes after either outcome.
            onClose()
        }
    }
    ChoiceSheet(stringResource(R.string.cheques_delete_confirm), null, "cheque-delete-sheet", onClose) {
        DestructiveButton(stringResource(R.string.cheques_delete_only), "cheque-delete-only") { delete(false) }
        // Whether the debt is live is checked by finding debtEntryId among this person's loaded
        // entries.
        if (entries.any { it.id == cheque.debtEntryId }) {
            DestructiveButton(stringResource(R.string.cheques_delete_with_debt), "cheque-delete-with-debt") { delete(true) }
        }
    }
}

/** Opens [request] in the book's sheet host, dropping the card's notice and the page line first. */
internal fun openSheet(
    onSheet: (SheetRequest) -> Unit,
    feedbackState: MutableState<CardFeedback>,
    pageLineState: MutableState<PageLine?>,
    request: SheetRequest,
) {
    // Clearing first keeps an old card confirmation or page error from staying behind the sheet.
    feedbackState.value = CardFeedback()
    pageLineState.value = null
    onSheet(request)
}

/**
 * A cheque step points at its card (opening the cleared section when the card sits there); a
 * debt or repayment opens its edit sheet.
 */
internal fun onHistoryTap(
    entries: List<PersonEntry>,
    personId: String,
    feedbackState: MutableState<CardFeedback>,
    pageLineState: MutableState<PageLine?>,
    cleared: List<ChequeRecord>,
    isClearedOpenState: MutableState<Boolean>,
    scrollTargetState: MutableState<String?>,
    onSheet: (SheetRequest) -> Unit,
    row: HistoryRow,
) {
    // A cheque step only changes page state and opens no sheet.
    val chequeId = row.chequeId
    if (chequeId != null) {
        // Opening the section here too means the card is already among the rows when the scroll
        // effect runs.
        if (cleared.any { it.id == chequeId }) isClearedOpenState.value = true
        scrollTargetState.value = chequeId
        return
    }
    // An entry no longer in the list opens nothing.
    val entry = entries.firstOrNull { it.id == row.entryId } ?: return
    // Entry kinds without an edit path do nothing when tapped.
    when (entryEditPath(entry.kind)) {
        EntryEditPath.DEBT -> openSheet(onSheet, feedbackState, pageLineState, SheetRequest.EditDebt(entry, personId))
        EntryEditPath.PAYMENT -> openSheet(onSheet, feedbackState, pageLineState, SheetRequest.Payment(personId, entry))
        else -> Unit
    }
}

/** The id of the cheque a card notice belongs to. */
internal fun chequeId(notice: CardNotice): String = when (notice) {
    is CardNotice.Cleared -> notice.chequeId
    is CardNotice.Bounced -> notice.chequeId
}

/**
 * What [cheque]'s card does: status changes run here, dated today, and report on the card or, on
 * failure, on the page line; the rest open a sheet.
 */
internal fun actionsFor(
    feedbackState: MutableState<CardFeedback>,
    pageLineState: MutableState<PageLine?>,
    coroutineScope: CoroutineScope,
    services: Services,
    onSheet: (SheetRequest) -> Unit,
    sheetState: MutableState<PersonSheet?>,
    personId: String,
    entries: List<PersonEntry>,
    cheque: ChequeRecord,
): ChequeCardActions {
    // Clears the page line, then runs the status change dated with the device's current local date
    // as ISO yyyy-MM-dd text. onDone or onFailed reports the outcome.
    fun transition(action: ChequeAction, onDone: () -> Unit, onFailed: () -> Unit) {
        pageLineState.value = null
        coroutineScope.launch {
            try {
                services.cheques.transition(cheque.id, action, LocalDate.now().toString())
                onDone()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that it is not shown as a failure.
                throw e
            } catch (e: Exception) {
                Log.e("PersonScreen", "cheque ${action.raw} failed", e)
                onFailed()
            }
        }
    }
    // The shared failure handler used by every action except undo.
    val failed = { pageLineState.value = PageLine.ACTION_FAILED }
    // A replacement keeps the bounced cheque's terms and, while it is live, its recorded debt.
    val replacement = ChequePrefill(
        personId,
        ChequeDirection.entries.firstOrNull { it.raw == cheque.direction },
        cheque.amountMinor,
        cheque.currency,
        recordedEntryId = cheque.debtEntryId?.takeIf { id -> entries.any { it.id == id } },
        categoryId = cheque.categoryId,
    )
    // Clear and Bounce set a card notice on success. Undo sends the cheque back to waiting; if
    // that fails it marks the notice's undo as failed instead of using the page line. Edit,
    // replace and add go through openSheet, while delete, reverse and reminder-off set the local
    // sheet.
    return ChequeCardActions(
        onCleared = { transition(ChequeAction.Clear, { feedbackState.value = CardFeedback(CardNotice.Cleared(cheque.id)) }, failed) },
        onBounced = { transition(ChequeAction.Bounce, { feedbackState.value = CardFeedback(CardNotice.Bounced(cheque.id)) }, failed) },
        onUndo = {
            transition(
                ChequeAction.BackToWaiting,
                { feedbackState.value = CardFeedback() },
                { feedbackState.value = feedbackState.value.copy(hasUndoFailed = true) },
            )
        },
        onEdit = { openSheet(onSheet, feedbackState, pageLineState, SheetRequest.EditCheque(cheque)) },
        onDelete = { sheetState.value = PersonSheet.DeleteCheque(cheque) },
        onBackToWaiting = { transition(ChequeAction.BackToWaiting, { feedbackState.value = CardFeedback() }, failed) },
        onBouncedAfterClearing = { sheetState.value = PersonSheet.ReverseCheque(cheque) },
        onReplace = { openSheet(onSheet, feedbackState, pageLineState, SheetRequest.AddCheque(replacement)) },
        onReminderOff = { sheetState.value = PersonSheet.ReminderOff },
    )
}

/** The person's balance per currency, or the settled line when nothing is open. */
@Composable
internal fun BalanceCard(blocks: List<PersonDebt>, base: String, rates: Map<String, String>, today: String) {
    // card(16.dp) gives the balance its own rounded card.
    Column(
        modifier = Modifier.fillMaxWidth().testTag("person-balance").card(16.dp).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Shown only when there is no block.
        if (blocks.isEmpty()) {
            Text(stringResource(R.string.debts_person_settled), color = muted, fontSize = 15.sp, lineHeight = 22.sp)
        }
        blocks.forEach { block ->
            val owesMe = block.netMinor > 0
            // A block in another currency also shows its base value, marked approximate. When
            // amountInBase returns null, that line is left out.
            val converted = if (block.currency == base) null else amountInBase(abs(block.netMinor), block.currency, base, rates)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    stringResource(if (owesMe) R.string.debts_person_owes_me else R.string.debts_person_i_owe),
                    color = muted,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
                MoneyText(
                    abs(block.netMinor),
                    block.currency,
                    Modifier.testTag("person-balance-${block.currency}"),
                    fontSize = 26.sp,
                    lineHeight = 34.sp,
                    color = if (owesMe) green else clay,
                )
                converted?.let { MoneyText(it, base, isApproximate = true, fontSize = 13.sp, lineHeight = 20.sp, color = muted) }
                // rowDetail gets no cheques here, so the line is built from the block alone.
                DetailLine(rowDetail(block, emptyList(), today), today)
            }
        }
    }
}

/** The link that opens the cleared cheques, with their count. */
@Composable
internal fun ClearedToggle(count: Int, isOpen: Boolean, onToggle: () -> Unit) {
    // The whole row is the touch target, at least 48dp tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .testTag("cheques-cleared-toggle")
            .clickable(role = Role.Button, onClick = onToggle),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The count is passed to the string as its argument.
        Text(
            stringResource(R.string.cheques_cleared_list, count),
            modifier = Modifier.weight(1f),
            color = green,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 24.sp,
        )
        // The chevron turns up while the list is open.
        Icon(
            painter = painterResource(R.drawable.ic_chevron_down),
            contentDescription = null,
            modifier = Modifier.size(18.dp).rotate(if (isOpen) 180f else 0f),
            tint = green,
        )
    }
}

/** The inline link that adds a cheque for this person. */
@Composable
internal fun AddChequeLink(onAdd: () -> Unit) {
    // Padding comes after clickable, so the padded area is part of the target.
    Text(
        stringResource(R.string.cheques_add_inline),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .testTag("person-add-cheque")
            .clickable(role = Role.Button, onClick = onAdd)
            .padding(vertical = 12.dp),
        color = green,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 24.sp,
    )
}

/** The history heading, with the empty line when nothing has happened yet. */
@Composable
internal fun HistoryHeader(isEmpty: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            stringResource(R.string.debts_person_history),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 20.sp,
            modifier = Modifier.semantics { heading() },
        )
        // The empty line shows under the heading only when there are no history rows.
        if (isEmpty) {
            Text(
                stringResource(R.string.debts_person_history_empty),
                color = muted,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                modifier = Modifier.testTag("person-history-empty"),
            )
        }
    }
}

/**
 * One history row; the rows of the list together form one card, so the first rounds its top,
 * the last its bottom, and a hairline parts each from the one above.
 */
@Composable
internal fun HistoryRowView(row: HistoryRow, today: String, index: Int, size: Int, onTap: () -> Unit) {
    // Only the first row rounds its top and only the last rounds its bottom. A lone row rounds
    // both.
    val top = if (index == 0) 16.dp else 0.dp
    val bottom = if (index == size - 1) 16.dp else 0.dp
    // The colour follows the sign: green for in, clay for out, ink for neither.
    val tone = when (row.sign) {
        HistorySign.IN -> green
        HistorySign.OUT -> clay
        HistorySign.NONE -> ink
    }
    // OUT amounts are negated before formatting; for example, OUT 1500 is passed as -1500. Other
    // rows keep the raw amount, and NONE rows pass false as the third argument to moneyText.
    val signed = when (row.sign) {
        HistorySign.OUT -> -row.amountMinor
        else -> row.amountMinor
    }
    // Credit rows name their category; the other titles take no argument.
    val title = stringByKey(row.titleKey, categoryName(row.titleArg))
    // The day label and the note are joined with a middle dot. A null note leaves just the day.
    val subtitle = listOfNotNull(dayLabel(row.day, today), row.note).joinToString(" · ")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(app.garnotec.android.ui.theme.card, RoundedCornerShape(top, top, bottom, bottom)),
    ) {
        // Every row after the first draws a hairline above itself.
        if (index > 0) HorizontalDivider(color = hairline)
        // clickable comes before padding, so the full padded row is the touch target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .testTag("history-row-$index")
                .clickable(role = Role.Button, onClick = onTap)
                .padding(horizontal = 14.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
                Text(subtitle, color = muted, fontSize = 13.sp, lineHeight = 20.sp)
            }
            // The amount's colour comes from tone.
            Text(
                moneyText(signed, row.currency, row.sign != HistorySign.NONE),
                color = tone,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 24.sp,
            )
        }
    }
}
