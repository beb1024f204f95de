package app.garnotec.android.ui.entry

import android.util.Log
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garnotec.android.R
import app.garnotec.android.data.Book
import app.garnotec.android.data.BookType
import app.garnotec.android.data.EntryRepository
import app.garnotec.android.ui.Notice
import app.garnotec.android.ui.NoticeBar
import app.garnotec.android.ui.PageDots
import app.garnotec.android.ui.Services
import app.garnotec.android.ui.categoryName
import app.garnotec.android.ui.form.ActionChip
import app.garnotec.android.ui.form.ChequePrefill
import app.garnotec.android.ui.form.CurrencyChip
import app.garnotec.android.ui.form.DateChip
import app.garnotec.android.ui.form.ErrorLine
import app.garnotec.android.ui.form.MissingField
import app.garnotec.android.ui.form.MissingLine
import app.garnotec.android.ui.form.NoteChip
import app.garnotec.android.ui.form.Pill
import app.garnotec.android.ui.form.PillRow
import app.garnotec.android.ui.form.PrimaryButton
import app.garnotec.android.ui.form.SheetHost
import app.garnotec.android.ui.form.SheetRequest
import app.garnotec.android.ui.moneyText
import app.garnotec.android.ui.rememberToday
import app.garnotec.android.ui.tagName
import app.garnotec.android.ui.theme.border
import app.garnotec.android.ui.theme.card
import app.garnotec.android.ui.theme.green
import app.garnotec.android.ui.theme.greenTint
import app.garnotec.android.ui.theme.muted
import app.garnotec.android.ui.theme.red
import app.garnotec.android.ui.theme.redTint
import app.garnotec.core.ChequeDirection
import app.garnotec.core.MoneyDirection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The keypad's keys, row by row; "⌫" is the backspace `appendDigit` knows. */
private val KEYS = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf(".", "0", "⌫"))

/**
 * The pager's first page: the keypad that records money in or out. It hosts its own sheets
 * (the "more" actions) and the notices they raise.
 */
@Composable
fun EntryPadScreen(
    book: Book,
    services: Services,
    onOpenSettings: () -> Unit,
) {
    // The categories and their usage are read once per book; the pad keeps its own copy after.
    val inputs = produceState<PadInputs?>(null, book.id) {
        value = PadInputs(
            services.books.categories(book.id).first(),
            services.entries.categoryUsage(book.id),
            book.baseCurrency,
        )
    }.value ?: return
    val pad = rememberSaveable(book.id, saver = EntryPadState.saver(inputs.categories, inputs.usage, inputs.currency)) {
        EntryPadState(inputs.categories, inputs.usage, inputs.currency)
    }
    val scope = rememberCoroutineScope()
    val today = rememberToday()
    val sheet = rememberSaveable { mutableStateOf<SheetRequest?>(null) }
    var notice by remember { mutableStateOf<Notice?>(null) }
    var addingCategory by rememberSaveable { mutableStateOf(false) }
    // Set by a Save tap that cannot save, so the missing amount or category is named only then.
    var triedToSave by remember { mutableStateOf(false) }
    val missing = when {
        pad.amountMinor == null -> MissingField.AMOUNT
        pad.categoryId == null -> MissingField.ABOUT
        else -> null
    }
    val categoryScroll = rememberScrollState()
    // A category added on the sheet is shown first: bring the row back to its start.
    LaunchedEffect(pad.categoryAddCount) { if (pad.categoryAddCount > 0) categoryScroll.animateScrollTo(0) }
    val isShop = book.type == BookType.SHOP
    val isOut = pad.direction == MoneyDirection.MONEY_OUT

    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().testTag("pad-screen"),
    ) {
        BookNameBar(book, "pad-book-menu", onOpenSettings)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                DirectionToggle(isOut, pad::toggleDirection)
                Box(Modifier.weight(1f))
                if (isShop) OwnerSelector(
                    OwnerActions(
                        onWithdrawal = { sheet.value = SheetRequest.Owner(false, pad.amountMinor, pad.currency, pad.selectedDay) },
                        onCapital = { sheet.value = SheetRequest.Owner(true, pad.amountMinor, pad.currency, pad.selectedDay) },
                    ),
                )
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CurrencyChip(pad.currency, "pad-currency", pad::selectCurrency)
                // The amount reads left to right whatever the locale, and shrinks to fit.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    FitText(
                        text = pad.padText.ifEmpty { "0" },
                        modifier = Modifier.weight(1f).testTag("pad-amount"),
                        fontSize = 44.sp,
                        minFontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            MissingLine(MissingField.AMOUNT, missing, triedToSave)
            Row(
                Modifier.fillMaxWidth().horizontalScroll(categoryScroll),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                pad.visibleCategories.forEach { category ->
                    Pill(
                        categoryName(category),
                        pad.categoryId == category.id,
                        "pad-category-${category.tagName}",
                        { pad.selectCategory(category.id) },
                    )
                }
                Tile(
                    "pad-category-add", { addingCategory = true }, Modifier.size(48.dp), cornerRadius = 24.dp,
                    content = EntryPadScreenContent.addCategoryIcon,
                )
            }
            MissingLine(MissingField.ABOUT, missing, triedToSave)
            PillRow {
                DateChip(
                    pad.selectedDay, stringResource(R.string.entry_date_today), today, "pad-date",
                    onChange = { day -> day?.let(pad::selectDay) },
                )
                Pill(
                    stringResource(if (isShop) R.string.place_drawer else R.string.place_cash),
                    pad.place == "cash", "pad-place-cash", { pad.selectPlace("cash") },
                )
                Pill(stringResource(R.string.place_bank), pad.place == "bank", "pad-place-bank", { pad.selectPlace("bank") })
                NoteChip(pad.note, pad::changeNote, "pad-note")
            }
            // The "more" actions carry the draft over to their sheets.
            PillRow {
                ActionChip(stringResource(R.string.entry_more_debt), "pad-more-debt", EntryPadOpenDebtSheet(pad, sheet))
                ActionChip(stringResource(R.string.entry_more_cheque), "pad-more-cheque", EntryPadOpenChequeSheet(pad, sheet))
                ActionChip(stringResource(R.string.entry_more_transfer), "pad-more-transfer", EntryPadOpenTransferSheet(pad, sheet))
            }
            pad.confirmation?.let { saved -> SavedLine(saved, EntryPadUndo(pad, scope, services.entries)) }
            if (pad.hasSaveError) ErrorLine(stringResource(R.string.entry_save_failed), "pad-save-failed")
            if (pad.hasUndoError) ErrorLine(stringResource(R.string.entry_undo_failed), "pad-undo-failed")
        }
        Keypad(pad)
        Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            val onSave = EntryPadSave(pad, scope, services.entries, book)
            PrimaryButton(
                label = stringResource(R.string.entry_save),
                enabled = !pad.isSaving && !pad.isUndoing,
                testTag = "pad-save",
                onClick = { triedToSave = !pad.canSave; onSave() },
            )
        }
        notice?.let {
            NoticeBar(it, { notice = null }, Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        }
        SwipeHint()
    }

    if (addingCategory) CategorySheet(pad, services.books, book.id, onClose = { addingCategory = false })
    sheet.value?.let { request ->
        SheetHost(book, services, request, { notice = it }, { sheet.value = null }, { _, _ -> })
    }
}

/** The In/Out switch: shows the current direction; a tap switches to the other. */
@Composable
private fun DirectionToggle(isOut: Boolean, onToggle: () -> Unit) {
    val switchTo = stringResource(if (isOut) R.string.entry_type_switch_in else R.string.entry_type_switch_out)
    val color = if (isOut) red else green
    Row(
        Modifier
            .testTag("pad-direction")
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(if (isOut) redTint else greenTint)
            .clickable(role = Role.Button, onClick = onToggle)
            .semantics { contentDescription = switchTo }
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(R.drawable.ic_swap), null, Modifier.size(18.dp), tint = color)
        Text(
            stringResource(if (isOut) R.string.entry_type_out else R.string.entry_type_in),
            color = color, fontSize = 16.sp, fontWeight = FontWeight.Bold,
        )
    }
}

/** The owner selector of a shop book: a menu with the withdrawal and the capital. */
@Composable
private fun OwnerSelector(actions: OwnerActions) {
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton(
            onClick = { open = true },
            modifier = Modifier.testTag("pad-owner"),
            content = EntryPadScreenContent.ownerSelectorLabel,
        )
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.entry_more_withdrawal)) },
                onClick = { open = false; actions.onWithdrawal() },
                modifier = Modifier.testTag("pad-owner-withdrawal"),
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.entry_more_capital)) },
                onClick = { open = false; actions.onCapital() },
                modifier = Modifier.testTag("pad-owner-capital"),
            )
        }
    }
}

/** The last saved entry, with its undo. */
@Composable
private fun SavedLine(saved: SavedEntry, onUndo: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(greenTint).padding(start = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.entry_saved, moneyText(saved.amountMinor, saved.currency), categoryName(saved.category)),
            Modifier.weight(1f).testTag("pad-saved"),
            fontSize = 14.sp, lineHeight = 20.sp,
        )
        TextButton(
            onClick = onUndo,
            modifier = Modifier.heightIn(min = 48.dp).testTag("pad-undo"),
            content = EntryPadScreenContent.undoLabel,
        )
    }
}

/** The digits, the point and the backspace; a long press on the backspace clears the draft. */
@Composable
private fun Keypad(pad: EntryPadState) {
    val pointLabel = stringResource(R.string.entry_pad_decimal)
    val deleteLabel = stringResource(R.string.entry_pad_delete)
    // The keys keep the calculator order in either layout direction.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            KEYS.forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { key ->
                        val modifier = Modifier.weight(1f).height(52.dp)
                        when (key) {
                            "⌫" -> Tile("key-delete", { pad.pressKey(key) }, modifier, onLongClick = pad::clearInput) {
                                Icon(painterResource(R.drawable.ic_backspace), deleteLabel, Modifier.size(24.dp))
                            }
                            "." -> Tile("key-decimal", { pad.pressKey(key) }, modifier.semantics { contentDescription = pointLabel }) {
                                Text(key, fontSize = 24.sp, fontWeight = FontWeight.Medium)
                            }
                            else -> Tile("key-$key", { pad.pressKey(key) }, modifier) {
                                Text(key, fontSize = 24.sp, fontWeight = FontWeight.Medium)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The hint that the book is one swipe away, with the page dots. */
@Composable
private fun SwipeHint() {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PageDots(activePage = 0)
        Box(Modifier.weight(1f))
        Text(stringResource(R.string.home_swipe_hint), color = muted, fontSize = 13.sp)
        Icon(painterResource(R.drawable.ic_swipe_next), null, Modifier.size(18.dp), tint = muted)
    }
}

/** The entry pad's tile: a rounded card that centres its content. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Tile(
    tag: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 16.dp,
    onLongClick: (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
) {
    val shape = RoundedCornerShape(cornerRadius)
    Row(
        modifier
            .testTag(tag)
            .clip(shape)
            .background(card)
            .border(1.dp, border, shape)
            .combinedClickable(role = Role.Button, onLongClick = onLongClick, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** One line of text that steps its size down from [fontSize] to [minFontSize] until it fits. */
@Composable
fun FitText(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit,
    minFontSize: TextUnit,
    fontWeight: FontWeight? = null,
    color: Color = Color.Unspecified,
) {
    var size by remember(text) { mutableStateOf(fontSize) }
    Text(
        text, modifier, color = color, fontSize = size, fontWeight = fontWeight, maxLines = 1, softWrap = false,
        onTextLayout = { layout ->
            if (layout.hasVisualOverflow && size > minFontSize) {
                size = (size * 0.9f).let { if (it < minFontSize) minFontSize else it }
            }
        },
    )
}

/** Writes the pad's draft as a money entry; the pad shows the outcome. */
internal fun save(pad: EntryPadState, scope: CoroutineScope, entries: EntryRepository, book: Book?) {
    val bookId = book?.id ?: return
    val request = pad.requestSave() ?: return
    scope.launch {
        try {
            val id = entries.saveMoneyEntry(
                bookId, request.direction, request.amountMinor, request.currency,
                request.categoryId, request.occurredOn, request.note, request.place,
            )
            pad.markSaved(id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("EntryPad", "save failed", e)
            pad.saveFailed()
        }
    }
}

/** Deletes the last saved entry and puts its values back on the pad. */
internal fun undo(pad: EntryPadState, scope: CoroutineScope, entries: EntryRepository) {
    val id = pad.requestUndo() ?: return
    scope.launch {
        try {
            entries.softDelete(id)
            pad.markUndone()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("EntryPad", "undo failed", e)
            pad.undoFailed()
        }
    }
}

internal fun openDebtSheet(pad: EntryPadState, sheet: MutableState<SheetRequest?>) {
    sheet.value = SheetRequest.AddDebt(amountMinor = pad.amountMinor, currency = pad.currency, day = pad.selectedDay)
}

internal fun openChequeSheet(pad: EntryPadState, sheet: MutableState<SheetRequest?>) {
    // Money in comes as a received cheque, money out as a written one.
    val direction = if (pad.direction == MoneyDirection.MONEY_IN) ChequeDirection.RECEIVED else ChequeDirection.WRITTEN
    sheet.value = SheetRequest.AddCheque(
        ChequePrefill(
            direction = direction, amountMinor = pad.amountMinor, currency = pad.currency,
            dueOn = pad.selectedDay, categoryId = pad.categoryId,
        ),
    )
}

internal fun openTransferSheet(pad: EntryPadState, sheet: MutableState<SheetRequest?>) {
    sheet.value = SheetRequest.Transfer(amountMinor = pad.amountMinor, currency = pad.currency, day = pad.selectedDay)
}
