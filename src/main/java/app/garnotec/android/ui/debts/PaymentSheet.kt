package app.garnotec.android.ui.debts

import android.util.Log
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.sp
import app.garnotec.android.R
import app.garnotec.android.data.Book
import app.garnotec.android.data.PersonEntry
import app.garnotec.android.ui.EntryDeletedNotice
import app.garnotec.android.ui.EntryEditedNotice
import app.garnotec.android.ui.EntrySavedNotice
import app.garnotec.android.ui.Notice
import app.garnotec.android.ui.Services
import app.garnotec.android.ui.form.AmountField
import app.garnotec.android.ui.form.DateChip
import app.garnotec.android.ui.form.DestructiveButton
import app.garnotec.android.ui.form.ErrorLine
import app.garnotec.android.ui.form.NoteChip
import app.garnotec.android.ui.form.Pill
import app.garnotec.android.ui.form.PillRow
import app.garnotec.android.ui.form.PrimaryButton
import app.garnotec.android.ui.form.SheetFrame
import app.garnotec.android.ui.form.selectedText
import app.garnotec.android.ui.moneyText
import app.garnotec.android.ui.rememberToday
import app.garnotec.android.ui.stringByKey
import app.garnotec.android.ui.theme.clay
import app.garnotec.android.ui.theme.muted
import app.garnotec.core.EntryKind
import app.garnotec.core.Currencies
import app.garnotec.core.amountMinor
import app.garnotec.core.openBalanceBefore
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The repayment sheet. It records (or edits) a `debtRepaidIn` /
 * `debtRepaidOut` line: the repayment figure is suggested from the
 * remaining debt and shown visibly. Overpaying beyond the remaining debt
 * shows a warning before saving.
 *
 * @param book selected book.
 * @param services services behind the reads and the write.
 * @param personId settled person.
 * @param entry null when recording a repayment, the existing line when
 *   editing it.
 * @param editedTitle title of the edit notice when editing, null otherwise.
 * @param onSaved app-level notice sink.
 * @param onCancel dismiss without saving.
 */
@Composable
fun PaymentSheet(
    book: Book,
    services: Services,
    personId: String,
    entry: PersonEntry?,
    editedTitle: String?,
    onSaved: (Notice?) -> Unit,
    onCancel: () -> Unit,
) {
    // Each source is read once with first(), so the sheet works from a snapshot and does not
    // follow later changes. Nothing is drawn until all four reads finish.
    val data = produceState<PaymentData?>(null) {
        val people = services.people.people(book.id).first()
        // The person must be in the book's people list; first throws otherwise and the sheet never
        // loads.
        val name = people.first { it.id == personId }.name
        val blocks = personBlocks(services.debts.personDebts(book.id).first(), personId, book.baseCurrency)
        val cheques = services.cheques.personCheques(book.id, personId).first()
            .filter { it.status == "waiting" }
        val ledger = services.entries.ledgerEntries(book.id).first().reversed()
        value = PaymentData(name, blocks, cheques, ledger)
    }.value ?: return

    val editing = entry != null
    // The stored kind must match an EntryKind raw value; first throws otherwise.
    val fixedKind = entry?.let { e -> EntryKind.entries.first { it.raw == e.kind } }

    // Defaults: the first open block for a new repayment, the edited
    // line's own currency when editing.
    val firstBlock = data.blocks.firstOrNull()
    // A new repayment with no open block draws nothing. This guard is what makes firstBlock!!
    // below and block!! in the kind choice non-null.
    if (!editing && firstBlock == null) return
    val currency = remember(data) { mutableStateOf(entry?.currency ?: firstBlock!!.currency) }

    val block = data.blocks.firstOrNull { it.currency == currency.value }
    // Remaining = the open balance as of BEFORE the edited line — the
    // line's own amount is still inside the live total, so the new
    // amount must be compared against what existed before it
    val remaining: Long? = when {
        // Example: the balance was 10000 before a 4000 repayment, so the live total is 6000.
        // Remaining shows 10000, and re-entering 4000 is not flagged as an overpay.
        entry != null -> abs(openBalanceBefore(data.ledger, personId, currency.value, entry.id))
        block != null -> abs(block.netMinor)
        else -> null
    }

    // The direction follows the sign of the block's balance. Editing
    // keeps the edited line's direction.
    val kind = fixedKind ?: if (block!!.netMinor > 0) {
        EntryKind.DEBT_REPAID_IN
    } else {
        EntryKind.DEBT_REPAID_OUT
    }
    val isIn = kind == EntryKind.DEBT_REPAID_IN

    // Editing pre-fills the EXACT stored minor amount and starts with
    // the field unselected (the user edits, not retypes); a new
    // repayment suggests the remaining debt, selected for overtyping.
    val amount = remember(data) {
        mutableStateOf(
            if (entry != null) TextFieldValue(amountText(entry.amountMinor, entry.currency))
            else selectedText(amountText(remaining!!, currency.value)),
        )
    }
    // New repayments default to cash.
    val account = remember(data) { mutableStateOf(entry?.moneyAccount ?: "cash") }
    val day = remember(data) { mutableStateOf(entry?.occurredOn) }
    val note = remember(data) { mutableStateOf(entry?.note ?: "") }

    val failed = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val today = rememberToday()
    val scope = rememberCoroutineScope()
    // The currency must be listed in Currencies. A null minor means the text does not parse, which
    // keeps the save button disabled.
    val minor = amountMinor(amount.value.text, Currencies.find(currency.value)!!.exponent)
    // Only cheques still waiting, in this currency and running the same way as the repayment,
    // count: received for incoming, written for outgoing.
    val waitingAmount = data.waitingCheques
        .filter { it.currency == currency.value && it.direction == if (isIn) "received" else "written" }
        .sumOf { it.amountMinor }

    SheetFrame(
        title = when {
            editing -> stringResource(R.string.debts_pay_edit)
            isIn -> stringResource(R.string.debts_pay_title_in, data.personName)
            else -> stringResource(R.string.debts_pay_title_out, data.personName)
        },
        onCancel = onCancel,
        testTag = "payment-sheet",
    ) {
        // Currency picker only for a new repayment with several open
        // blocks
        if (!editing && data.blocks.size > 1) {
            PillRow {
                data.blocks.forEach { b ->
                    Pill(
                        label = stringByKey("currency.name.${b.currency}"),
                        selected = b.currency == currency.value,
                        testTag = "pay-currency-${b.currency}",
                        onClick = {
                            currency.value = b.currency
                            amount.value = selectedText(amountText(abs(b.netMinor), b.currency))
                        },
                    )
                }
            }
        }

        if (remaining != null) {
            Text(
                stringResource(
                    if (isIn) R.string.debts_pay_remaining_in else R.string.debts_pay_remaining_out,
                    moneyText(remaining, currency.value),
                ),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp,
                modifier = Modifier.testTag("pay-remaining"),
            )
        }

        AmountField(
            value = amount.value,
            onValueChange = { amount.value = it },
            currency = currency.value,
            // Only an edit takes currency changes from the field; a new
            // repayment switches currency through the pills
            onCurrencyChange = if (editing) { { c -> currency.value = c } } else { {} },
            testTag = "pay-amount",
            autoFocus = !editing,
        )

        // Overpaying is allowed but flagged before saving.
        if (remaining != null && minor != null && minor > remaining) {
            // Example: remaining 5000 and typed 6000 shows an excess of 1000 in minor units.
            // Saving is still allowed.
            Text(
                stringResource(
                    if (isIn) R.string.debts_pay_over_in else R.string.debts_pay_over_out,
                    moneyText(minor - remaining, currency.value),
                ),
                color = clay,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                modifier = Modifier.testTag("pay-over"),
            )
        }

        if (waitingAmount > 0) {
            Text(
                stringResource(
                    R.string.debts_pay_cheque_waiting, moneyText(waitingAmount, currency.value),
                ),
                color = muted,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                modifier = Modifier.testTag("pay-cheque-waiting"),
            )
        }

        PillRow {
            Pill(stringResource(R.string.place_cash), account.value == "cash", "pay-cash", onClick = { account.value = "cash" })
            Pill(stringResource(R.string.place_bank), account.value == "bank", "pay-bank", onClick = { account.value = "bank" })
        }

        PillRow {
            // With no day picked, the chip shows today but day stays null. Save then uses today
            // for a new line and the stored date for an edit.
            DateChip(
                day.value ?: today,
                "",
                today,
                "pay-day",
                onChange = { day.value = it },
            )
            NoteChip(note = note.value, onChange = { note.value = it }, tag = "pay-note")
        }

        if (failed.value) {
            ErrorLine(stringResource(R.string.entry_save_failed), tag = "pay-save-error")
        }

        PrimaryButton(
            label = stringResource(R.string.entry_save),
            enabled = minor != null && !saving.value,
            testTag = "pay-save",
            onClick = {
                save(
                    minor = minor ?: return@PrimaryButton,
                    scope = scope,
                    saving = saving,
                    failed = failed,
                    entry = entry,
                    services = services,
                    onSaved = onSaved,
                    editedTitle = editedTitle,
                    book = book,
                    personId = personId,
                    kind = kind,
                    today = today,
                    data = data,
                    currency = currency,
                    day = day,
                    account = account,
                    note = note,
                )
            },
        )

        entry?.let { existing ->
            DestructiveButton(
                label = stringResource(R.string.common_delete),
                testTag = "pay-delete",
                onClick = {
                    scope.launch {
                        // Cancellation is rethrown so that leaving the scope is not reported as a
                        // failed delete.
                        try {
                            services.debts.delete(existing.id)
                            // The undo restores the same line by id.
                            onSaved(
                                EntryDeletedNotice { services.debts.restore(existing.id) },
                            )
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            Log.e("PaymentSheet", "delete failed", e)
                            // A failed delete sets the same flag as a failed save, so the
                            // save-error line is shown.
                            failed.value = true
                        }
                    }
                },
            )
        }
    }
}

/**
 * Save the repayment or edit — a new line reports the saved notice whose
 * undo deletes it again, the edit reports the edit notice when a title
 * is given.
 */
private fun save(
    minor: Long,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    entry: PersonEntry?,
    services: Services,
    onSaved: (Notice?) -> Unit,
    editedTitle: String?,
    book: Book,
    personId: String,
    kind: EntryKind,
    today: String,
    data: PaymentData,
    currency: MutableState<String>,
    day: MutableState<String?>,
    account: MutableState<String>,
    note: MutableState<String>,
) {
    // Setting saving before launch disables the button at once, which stops a second tap from
    // writing twice. Only the failure path clears it, so after a successful save the button stays
    // disabled.
    saving.value = true; failed.value = false
    scope.launch {
        try {
            if (entry != null) {
                // Repayment lines carry no category or due date, so an edit clears them. A blank
                // note is stored as null.
                services.debts.edit(
                    entryId = entry.id,
                    amountMinor = minor,
                    currency = currency.value,
                    occurredOn = day.value ?: entry.occurredOn,
                    moneyAccount = account.value,
                    categoryId = null,
                    dueOn = null,
                    note = note.value.trim().ifEmpty { null },
                )
                // With no title, onSaved gets null and no edit notice is shown.
                onSaved(editedTitle?.let { EntryEditedNotice(minor, currency.value, it) })
            } else {
                val id = services.debts.recordRepayment(
                    bookId = book.id,
                    personId = personId,
                    kind = kind,
                    amountMinor = minor,
                    currency = currency.value,
                    moneyAccount = account.value,
                    occurredOn = day.value ?: today,
                    note = note.value.trim().ifEmpty { null },
                )
                onSaved(
                    EntrySavedNotice(minor, currency.value, data.personName) {
                        // The undo deletes the new line by the id that recordRepayment returned.
                        services.debts.delete(id)
                    },
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not shown as a save error.
            throw e
        } catch (e: Exception) {
            Log.e("PaymentSheet", "save failed", e)
            failed.value = true
            saving.value = false
        }
    }
}
