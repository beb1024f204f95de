/*
 * Two Compose sheets record money movements in a book. OwnerSheet records an owner withdrawal or a
 * capital injection against the drawer or the bank, and TransferSheet moves money between cash
 * (the drawer on a shop) and the bank. Each seeds saveable form state from its SheetRequest and
 * fills it from the existing entry when editing. Each parses the typed amount into minor units and
 * allows saving only while that parse succeeds. Each reads live place balances that leave out the
 * edited entry, so it can show a hint about what the chosen place holds; saving runs in a
 * coroutine, then calls onSaved with a notice.
 */
package app.garnotec.android.ui.shop

import android.util.Log
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.sp
import app.garnotec.android.R
import app.garnotec.android.data.Book
import app.garnotec.android.data.BookType
import app.garnotec.android.ui.EntryEditedNotice
import app.garnotec.android.ui.Notice
import app.garnotec.android.ui.OwnerSavedNotice
import app.garnotec.android.ui.Services
import app.garnotec.android.ui.TransferSavedNotice
import app.garnotec.android.ui.debts.amountText
import app.garnotec.android.ui.form.AmountField
import app.garnotec.android.ui.form.DateChip
import app.garnotec.android.ui.form.ErrorLine
import app.garnotec.android.ui.form.FieldLabel
import app.garnotec.android.ui.form.NoteChip
import app.garnotec.android.ui.form.Pill
import app.garnotec.android.ui.form.PillRow
import app.garnotec.android.ui.form.PrimaryButton
import app.garnotec.android.ui.form.SheetFrame
import app.garnotec.android.ui.form.SheetRequest
import app.garnotec.android.ui.form.Segmented
import app.garnotec.android.ui.home.transferDirectionKey
import app.garnotec.android.ui.moneyText
import app.garnotec.android.ui.rememberToday
import app.garnotec.android.ui.stringByKey
import app.garnotec.android.ui.theme.muted
import app.garnotec.core.Currencies
import app.garnotec.core.CurrencyBalance
import app.garnotec.core.PlaceBalances
import app.garnotec.core.amountMinor
import app.garnotec.core.placeBalances
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Place keys passed to the entry services and compared with edit.place; balancesOf reads cash
 * balances for any key other than BANK.
 */
private const val CASH = "cash"

private const val BANK = "bank"

/** The ledger as it stands, minus the entry being edited — used to work out where each currency sits. */
@Composable
private fun rememberPlaceBalances(
    book: Book,
    services: Services,
    editedEntryId: String?,
): PlaceBalances? {
    // Keyed on book.id, so the ledger flow is only rebuilt when the book changes; entries stays
    // null until the flow first emits, and the function returns null until then.
    val entries by remember(book.id) { services.entries.ledgerEntries(book.id) }
        .collectAsState(initial = null)
    // Recomputed when the ledger or the edited id changes. Dropping the edited entry measures the
    // place without it: a drawer that took in 100 and holds an edited withdrawal of 40 is judged
    // on 100, not 60.
    return remember(entries, editedEntryId) {
        entries?.let {
            placeBalances(it.filterNot { entry -> entry.id == editedEntryId }, book.baseCurrency, emptyMap())
        }
    }
}

/**
 * A null PlaceBalances or a missing place side gives an empty list rather than null.
 */
private fun balancesOf(places: PlaceBalances?, account: String): List<CurrencyBalance> =
    if (account == BANK) places?.bank?.balances.orEmpty() else places?.cash?.balances.orEmpty()

/** Prefills the amount field from whichever request carries an amount. */
private fun amountField(
    request: SheetRequest.Owner?,
    transfer: SheetRequest.Transfer?,
    currency: String,
): TextFieldValue {
    // The owner request's amount wins over the transfer's; each caller passes null for the other
    // one.
    val amountMinor = request?.amountMinor ?: transfer?.amountMinor
    // No amount gives empty text, which the sheets read once to decide whether the amount field
    // takes focus.
    return TextFieldValue(if (amountMinor == null) "" else amountText(amountMinor, currency))
}

/**
 * Withdraw from the owner, or put their money back in (capital).
 *
 * The user picks the place the money goes to or comes from: the drawer or the bank.
 */
@Composable
fun OwnerSheet(
    book: Book,
    services: Services,
    request: SheetRequest.Owner,
    onSaved: (Notice) -> Unit,
    onCancel: () -> Unit,
) {
    val edit = request.edit
    val isEditing = edit != null
    // The request's currency is used if present, otherwise the book's base currency.
    val initialCurrency = request.currency ?: book.baseCurrency

    var isCapital by rememberSaveable { mutableStateOf(request.isCapital) }
    var currency by rememberSaveable { mutableStateOf(initialCurrency) }
    var amount by rememberSaveable(stateSaver = TextFieldValue.Saver) {
        mutableStateOf(amountField(request, null, initialCurrency))
    }
    // Plain remember with no key captures this once, so autofocus depends on how the sheet opened
    // and not on later edits to the amount.
    val amountIsBlank = remember { amount.text.isEmpty() }
    // New entries start on the drawer; edits keep their stored place.
    var place by rememberSaveable { mutableStateOf(edit?.place ?: CASH) }
    var day by rememberSaveable { mutableStateOf(request.day) }
    var note by rememberSaveable { mutableStateOf(edit?.note ?: "") }
    var saveFailed by rememberSaveable { mutableStateOf(false) }
    // Held with plain remember, not rememberSaveable, so after recreation the flag starts false
    // and the save button is enabled again.
    var saving by remember { mutableStateOf(false) }
    val today = rememberToday()
    val scope = rememberCoroutineScope()

    val places = rememberPlaceBalances(book, services, edit?.entryId)
    // The currency's exponent sets how many decimal places the typed text is parsed with.
    val meta = Currencies.find(currency)!!
    // Null while the text does not parse, which both hides the helper line and disables saving.
    val units = amountMinor(amount.text, meta.exponent)
    // The same key feeds the visible label and the OwnerSavedNotice, so both name the same
    // direction.
    val directionKey = if (isCapital) "shop.capital.label" else "shop.withdraw.label"
    val directionLabel = stringByKey(directionKey)
    // Checked only for withdrawals, against the balances of the place currently selected; capital
    // adds money, so it never gets a hint.
    val onlyThere = units
        ?.takeIf { !isCapital }
        ?.let { shownInPlaceWhenShort(balancesOf(places, place), currency, it) }

    SheetFrame(stringResource(R.string.shop_owner_title), onCancel, "owner-sheet") {
        // When editing, the direction is fixed and shown as a label; updateOwnerEntry below takes
        // no capital flag, so it cannot be switched.
        if (isEditing) {
            FieldLabel(stringResource(if (isCapital) R.string.entry_more_capital else R.string.entry_more_withdrawal))
        } else {
            // The first option (withdrawal) is selected when not capital; the callback passes true
            // for that option, hence isCapital = !it.
            Segmented(
                stringResource(R.string.entry_more_withdrawal),
                stringResource(R.string.entry_more_capital),
                !isCapital,
                "owner-dir",
                { isCapital = !it },
            )
        }

        AmountField(
            value = amount,
            onValueChange = { amount = it },
            currency = currency,
            onCurrencyChange = { currency = it },
            testTag = "owner-amount",
            autoFocus = amountIsBlank,
        )

        // The wording follows the direction: capital goes to the place and a withdrawal comes from
        // it.
        FieldLabel(stringResource(if (isCapital) R.string.shop_capital_to else R.string.shop_withdraw_from))
        PillRow {
            Pill(
                label = stringResource(R.string.place_drawer),
                selected = place == CASH,
                testTag = "owner-drawer",
                onClick = { place = CASH },
            )
            Pill(
                label = stringResource(R.string.place_bank),
                selected = place == BANK,
                testTag = "owner-bank",
                onClick = { place = BANK },
            )
        }

        units?.let {
            Text(
                text = stringResource(
                    if (isCapital) R.string.shop_capital_helper else R.string.shop_withdraw_helper,
                    moneyText(it, currency),
                ),
                modifier = Modifier.testTag("owner-helper"),
                color = muted,
                fontSize = 15.sp,
                lineHeight = 22.sp,
            )
        }
        // Shown only when shownInPlaceWhenShort returned a held amount for this currency.
        onlyThere?.let { held ->
            Text(
                text = stringResource(
                    if (place == BANK) R.string.place_only_bank else R.string.place_only_drawer,
                    moneyText(held, currency),
                ),
                modifier = Modifier.testTag("owner-only"),
                color = muted,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        }

        PillRow {
            // A null day displays as today and stays null until picked, so the date is fixed only
            // when saving.
            DateChip(
                day ?: today,
                "",
                today,
                "owner-day",
                { day = it },
            )
            NoteChip(note = note, onChange = { note = it }, tag = "owner-note")
        }

        if (saveFailed) {
            ErrorLine(stringResource(R.string.entry_save_failed), "owner-save-error")
        }
        // Disabling while saving keeps repeated taps from starting a second save.
        PrimaryButton(
            label = stringResource(R.string.entry_save),
            enabled = units != null && !saving,
            testTag = "owner-save",
        ) {
            // Checked again because units can be null inside the click lambda even though the
            // button's enabled flag guards it.
            val amountMinor = units ?: return@PrimaryButton
            saving = true
            saveFailed = false
            scope.launch {
                try {
                    val entries = services.entries
                    val effectiveDay = day ?: today
                    if (edit != null) {
                        // For updates, the note is trimmed and a blank one becomes null; the
                        // new-entry calls below pass the note as typed.
                        entries.updateOwnerEntry(
                            entryId = edit.entryId,
                            amountMinor = amountMinor,
                            currency = currency,
                            place = place,
                            occurredOn = effectiveDay,
                            note = note.trim().takeIf(String::isNotEmpty),
                        )
                        onSaved(EntryEditedNotice(amountMinor, currency, directionLabel))
                    } else {
                        // Capital and withdrawal use separate service calls; each returns the new
                        // entry's id.
                        val id = if (isCapital) {
                            entries.saveOwnerCapital(book.id, amountMinor, currency, place, effectiveDay, note)
                        } else {
                            entries.saveWithdrawal(book.id, amountMinor, currency, place, effectiveDay, note)
                        }
                        // The notice carries an undo action that soft-deletes the entry by the id
                        // just returned.
                        onSaved(
                            OwnerSavedNotice(
                                amountMinor,
                                currency,
                                directionKey,
                                { softDeleteOwnerSheet(entries, id) },
                            ),
                        )
                    }
                } catch (e: CancellationException) {
                    // Rethrown so coroutine cancellation, for example when the sheet leaves
                    // composition and its scope is cancelled, is not shown as a failed save.
                    throw e
                } catch (e: Exception) {
                    Log.e("OwnerSheet", "save failed", e)
                    // Shows the error line and resets saving so the user can try again.
                    saveFailed = true
                    saving = false
                }
            }
        }
    }
}

/**
 * Move money between the two places: drawer→bank on a shop, cash→bank on a home.
 */
@Composable
fun TransferSheet(
    book: Book,
    services: Services,
    request: SheetRequest.Transfer,
    onSaved: (Notice) -> Unit,
    onCancel: () -> Unit,
) {
    val edit = request.edit
    // Chooses drawer wording for shops and cash wording for other book types.
    val isShop = book.type == BookType.SHOP
    val initialCurrency = request.currency ?: book.baseCurrency

    var currency by rememberSaveable { mutableStateOf(initialCurrency) }
    var amount by rememberSaveable(stateSaver = TextFieldValue.Saver) {
        mutableStateOf(amountField(null, request, initialCurrency))
    }
    val amountIsBlank = remember { amount.text.isEmpty() }
    // New transfers default to going to the bank. When editing, a stored place of BANK means
    // toBank, so the entry's place is read as the destination.
    var toBank by rememberSaveable { mutableStateOf(edit?.let { it.place == BANK } ?: true) }
    var day by rememberSaveable { mutableStateOf(request.day) }
    var note by rememberSaveable { mutableStateOf(edit?.note ?: "") }
    var saveFailed by rememberSaveable { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    val today = rememberToday()
    val scope = rememberCoroutineScope()

    val places = rememberPlaceBalances(book, services, edit?.entryId)
    // Example: with toBank true, money goes from CASH to BANK; with it false, from BANK to CASH.
    val (fromPlace, toPlace) = if (toBank) CASH to BANK else BANK to CASH
    // The direction key is derived from the destination and the book type.
    val directionKey = transferDirectionKey(toPlace, isShop)
    val directionLabel = stringByKey(directionKey)

    val meta = Currencies.find(currency)!!
    val units = amountMinor(amount.text, meta.exponent)
    // Unlike withdrawals, every parsed transfer amount is checked, always against the source
    // place.
    val onlyThere = units?.let { shownInPlaceWhenShort(balancesOf(places, fromPlace), currency, it) }

    SheetFrame(stringResource(R.string.entry_more_transfer), onCancel, "transfer-sheet") {
        // The first option, toward the bank, is selected while toBank is true.
        Segmented(
            stringByKey(if (isShop) "transfer.dir.drawer_to_bank" else "transfer.dir.cash_to_bank"),
            stringByKey(if (isShop) "transfer.dir.bank_to_drawer" else "transfer.dir.bank_to_cash"),
            toBank,
            "transfer-dir",
            { toBank = it },
        )

        AmountField(
            value = amount,
            onValueChange = { amount = it },
            currency = currency,
            onCurrencyChange = { currency = it },
            testTag = "transfer-amount",
            autoFocus = amountIsBlank,
        )

        units?.let {
            Text(
                text = stringResource(R.string.transfer_helper, moneyText(it, currency), directionLabel),
                modifier = Modifier.testTag("transfer-helper"),
                color = muted,
                fontSize = 15.sp,
                lineHeight = 22.sp,
            )
        }
        onlyThere?.let { held ->
            Text(
                text = stringResource(
                    when {
                        // A bank source takes priority; otherwise the wording depends on whether
                        // the book is a shop.
                        fromPlace == BANK -> R.string.place_only_bank
                        isShop -> R.string.place_only_drawer
                        else -> R.string.place_only_cash
                    },
                    moneyText(held, currency),
                ),
                modifier = Modifier.testTag("transfer-only"),
                color = muted,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        }

        PillRow {
            DateChip(
                day ?: today,
                "",
                today,
                "transfer-day",
                { day = it },
            )
            NoteChip(note = note, onChange = { note = it }, tag = "transfer-note")
        }

        if (saveFailed) {
            ErrorLine(stringResource(R.string.entry_save_failed), "transfer-save-error")
        }
        PrimaryButton(
            label = stringResource(R.string.entry_save),
            enabled = units != null && !saving,
            testTag = "transfer-save",
        ) {
            // Checked again because units can be null inside the click lambda even though the
            // button's enabled flag guards it.
            val amountMinor = units ?: return@PrimaryButton
            saving = true
            saveFailed = false
            scope.launch {
                try {
                    val entries = services.entries
                    if (edit != null) {
                        // Both ends are sent, so an edit can reverse the direction as well as
                        // change the amount.
                        entries.updateTransfer(
                            entryId = edit.entryId,
                            amountMinor = amountMinor,
                            currency = currency,
                            from = fromPlace,
                            to = toPlace,
                            occurredOn = day ?: today,
                            note = note.trim().takeIf(String::isNotEmpty),
                        )
                        onSaved(EntryEditedNotice(amountMinor, currency, directionLabel))
                    } else {
                        // For new transfers the note is passed as typed, and a null day resolves
                        // to today.
                        val id = entries.saveTransfer(book.id, amountMinor, currency, fromPlace, toPlace, day ?: today, note)
                        // The undo action soft-deletes the new transfer by its returned id.
                        onSaved(
                            TransferSavedNotice(
                                amountMinor,
                                currency,
                                directionKey,
                                { softDeleteTransferSheet(entries, id) },
                            ),
                        )
                    }
                } catch (e: CancellationException) {
                    // Rethrown so cancellation of the sheet's scope is not treated as a failed
                    // save.
                    throw e
                } catch (e: Exception) {
                    Log.e("TransferSheet", "save failed", e)
                    // Shows the error line and re-enables the button for a retry.
                    saveFailed = true
                    saving = false
                }
            }
        }
    }
}
