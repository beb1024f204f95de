/*
 * Renders one cheque as a card whose look and controls all follow from a state worked out from the
 * cheque and today's date. `ChequeCardView` computes that state once and hands it to private
 * composables for the header pill and menu, the amount row, the detail rows and the bottom action
 * area. Each of these maps the state to styles, rows or menu entries with exhaustive `when`
 * blocks, so every state must be handled in each one. User intent leaves the card only through the
 * callbacks in `ChequeCardActions`. A non-null `CardNotice` replaces the state buttons with a
 * confirmation line and an undo control.
 */
package app.garnotec.android.ui.cheques

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garnotec.android.R
import app.garnotec.android.data.ChequeRecord
import app.garnotec.android.ui.MoneyText
import app.garnotec.android.ui.amountInBase
import app.garnotec.android.ui.moneyText
import app.garnotec.android.ui.plainDay
import app.garnotec.android.ui.home.card
import app.garnotec.android.ui.theme.clay
import app.garnotec.android.ui.theme.green
import app.garnotec.android.ui.theme.ground
import app.garnotec.android.ui.theme.muted
import app.garnotec.android.ui.theme.card

/**
 * Colour pairs used by the status pill: each fill constant goes with its text constant, and
 * `BOUNCED_RED` also serves as the border and text colour of the outlined `CardButton`.
 */
private val AMBER_FILL = Color(0xFFFBEFCB)
private val AMBER_TEXT = Color(0xFF6F4E00)
private val CLEARED_FILL = Color(0xFFE4F0E7)
private val CLEARED_TEXT = Color(0xFF1F4B34)
private val BOUNCED_RED = Color(0xFFA93A2A)

/**
 * Card for one cheque: title with status pill and menu, the amount (plus the
 * converted base amount), the detail rows, and either the state actions or
 * the inline cleared/bounced confirmation with undo.
 */
@Composable
fun ChequeCardView(
    cheque: ChequeRecord,
    today: String,
    base: String,
    ratesPerUsd: Map<String, String>,
    notice: CardNotice?,
    hasUndoFailed: Boolean,
    areRemindersOn: Boolean,
    actions: ChequeCardActions,
) {
    // The state is computed once here and passed down, so the pill, menu, amount row, field rows
    // and action area always agree for a given `today`.
    val state = cardState(cheque, today)
    // Only the exact value "received" counts as incoming; any other direction string, including an
    // unexpected one, is shown as a written cheque.
    val isIn = cheque.direction == "received"
    val title =
        stringResource(if (isIn) R.string.cheques_card_received else R.string.cheques_card_written)
    val statusLabel =
        stringResource(
            when (state) {
                CardState.WAITING -> R.string.cheques_status_waiting
                CardState.DUE_TODAY -> R.string.cheques_status_due_today
                CardState.OVERDUE -> R.string.cheques_status_overdue
                CardState.CLEARED -> R.string.cheques_status_cleared
                CardState.BOUNCED -> R.string.cheques_status_bounced
            }
        )
    // Joins title, amount, status label, the due label and the full due day, separated by commas.
    // It is set on the header row below, so the amount and due day are spoken there even though
    // they are drawn further down the card.
    val description =
        title + ", " + moneyText(cheque.amountMinor, cheque.currency) + ", " + statusLabel +
            ", " + stringResource(R.string.cheques_field_due) +
            " " + plainDay(cheque.dueOn, today, alwaysYear = true)
    // The end padding is only 8dp so the 48dp menu button sits near the edge; the inner column
    // adds another 8dp, so body content ends 16dp in, matching the start.
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .testTag("cheque-card-" + cheque.id)
                .card(20.dp)
                .padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Merging descendants makes the title, pill and menu icon one accessibility node that
        // reads the combined description instead of each text separately.
        Row(
            modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = description },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the title take all leftover width, which pushes the pill and the
            // menu to the end of the row.
            Text(
                title,
                modifier = Modifier.weight(1f),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 24.sp,
            )
            StatusPill(state, statusLabel)
            CardMenu(state, actions)
        }
        Column(
            modifier = Modifier.padding(end = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            AmountRow(cheque, state, today, base, ratesPerUsd)
            FieldRows(cheque, state, today, areRemindersOn, actions.onReminderOff)
            cheque.note?.let { note -> Text(note, fontSize = 14.sp, lineHeight = 22.sp) }
            // The explanatory line under a bounced cheque depends only on whether a category is
            // set: non-null picks the "uncounted" wording, null picks the plain one.
            if (state == CardState.BOUNCED) {
                Text(
                    stringResource(
                        if (cheque.categoryId != null) {
                            R.string.cheques_bounced_note_uncounted
                        } else {
                            R.string.cheques_bounced_note
                        }
                    ),
                    color = muted,
                    fontSize = 14.sp,
                    lineHeight = 22.sp,
                )
            }
            // Kept last so the confirmation or the buttons always sit at the bottom of the card,
            // below any note.
            ActionArea(cheque, state, notice, hasUndoFailed, isIn, actions)
        }
    }
}

/**
 * Draws the state label as a rounded pill. Waiting and due-today share one filled style. Overdue
 * and bounced use the ground fill with a 1dp border whose colour matches the text. `maxLines = 1`
 * keeps a long translation from growing the header row.
 */
@Composable
private fun StatusPill(state: CardState, label: String) {
    val shape = RoundedCornerShape(12.dp)
    Text(
        label,
        modifier =
            Modifier.testTag("cheque-pill")
                .then(
                    when (state) {
                        CardState.WAITING, CardState.DUE_TODAY ->
                            Modifier.background(AMBER_FILL, shape)
                        CardState.OVERDUE ->
                            Modifier.background(ground, shape).border(1.dp, clay, shape)
                        CardState.CLEARED ->
                            Modifier.background(CLEARED_FILL, shape)
                        CardState.BOUNCED ->
                            Modifier.background(ground, shape).border(1.dp, BOUNCED_RED, shape)
                    }
                )
                .padding(horizontal = 10.dp, vertical = 3.dp),
        color =
            when (state) {
                CardState.WAITING, CardState.DUE_TODAY -> AMBER_TEXT
                CardState.OVERDUE -> clay
                CardState.CLEARED -> CLEARED_TEXT
                CardState.BOUNCED -> BOUNCED_RED
            },
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 20.sp,
        maxLines = 1,
    )
}

/**
 * Overflow button plus dropdown. `open` is remembered per card and is the only thing that shows or
 * hides the menu.
 */
@Composable
private fun CardMenu(state: CardState, actions: ChequeCardActions) {
    var open by remember { mutableStateOf(false) }
    // The outer `Box` is the anchor that `DropdownMenu` positions itself against, so the menu
    // opens at the button.
    Box {
        // A 48dp touch target, clipped round so the click ripple stays circular around the 24dp
        // icon.
        Box(
            modifier =
                Modifier.testTag("cheque-menu")
                    .size(48.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .clickable(role = Role.Button) { open = true },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_more),
                contentDescription = stringResource(R.string.debts_person_menu),
                modifier = Modifier.size(24.dp),
            )
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Every state offers exactly two entries. Open states get edit and delete, cleared
            // gets back-to-waiting and bounced-after, and bounced gets back-to-waiting and delete.
            // Tags repeat across states, but only one state shows at a time, so they stay unique
            // within a card.
            val entries =
                when (state) {
                    CardState.WAITING, CardState.DUE_TODAY, CardState.OVERDUE ->
                        listOf(
                            MenuEntry(R.string.cheques_edit, "cheque-edit", actions.onEdit),
                            MenuEntry(R.string.common_delete, "cheque-delete", actions.onDelete),
                        )
                    CardState.CLEARED ->
                        listOf(
                            MenuEntry(R.string.cheques_action_back_to_waiting, "cheque-back-to-waiting", actions.onBackToWaiting),
                            MenuEntry(R.string.cheques_action_bounced_after, "cheque-bounced-after", actions.onBouncedAfterClearing),
                        )
                    CardState.BOUNCED ->
                        listOf(
                            MenuEntry(R.string.cheques_action_back_to_waiting, "cheque-back-to-waiting", actions.onBackToWaiting),
                            MenuEntry(R.string.common_delete, "cheque-delete", actions.onDelete),
                        )
                }
            // Each click closes the menu before running the action, so the menu never stays open
            // while the action runs.
            entries.forEach { entry ->
                DropdownMenuItem(
                    text = { Text(stringResource(entry.label), fontSize = 16.sp) },
                    onClick = {
                        open = false
                        entry.action()
                    },
                    modifier = Modifier.testTag(entry.tag),
                )
            }
        }
    }
}

/**
 * Shows the amount large, an approximate base-currency line when one is available, and a
 * distance-to-due label at the end for cheques that are not yet late.
 */
@Composable
private fun AmountRow(
    record: ChequeRecord,
    state: CardState,
    today: String,
    base: String,
    ratesPerUsd: Map<String, String>,
) {
    // The converted base amount is a secondary line under the primary figure.
    val converted =
        if (record.currency == base) null
        else amountInBase(record.amountMinor, record.currency, base, ratesPerUsd)
    // Bottom alignment lines the distance label up with the lower edge of the amount column, so it
    // sits beside the base line when one is shown.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Column {
            MoneyText(record.amountMinor, record.currency, fontSize = 26.sp, lineHeight = 34.sp)
            // The base line appears only when `converted` is non-null. That covers a cheque
            // already in the base currency, and any case where `amountInBase` gives null.
            if (converted != null) {
                MoneyText(
                    converted,
                    base,
                    isApproximate = true,
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.Medium,
                    color = muted,
                )
            }
        }
        // Overdue cheques get no distance label here; the overdue pill already carries that.
        // Cleared and bounced cheques get none either.
        val distance =
            if (state == CardState.WAITING || state == CardState.DUE_TODAY) {
                distanceLabel(record.dueOn, today)
            } else {
                null
            }
        if (distance != null) {
            Text(
                distance,
                color = AMBER_TEXT,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
        }
    }
}

/**
 * Lists the cheque details as label and value rows. The due day always shows, the bank and number
 * only when present, then either reminder info or a link to turn reminders on, and finally the
 * cleared or bounced day.
 */
@Composable
private fun FieldRows(
    record: ChequeRecord,
    state: CardState,
    today: String,
    areRemindersOn: Boolean,
    onReminderOff: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        FieldRow(
            stringResource(R.string.cheques_field_due),
            plainDay(record.dueOn, today, alwaysYear = true),
        )
        record.bank?.let { FieldRow(stringResource(R.string.cheques_field_bank), it) }
        // Cheque numbers are forced left-to-right so their digits keep their order under a
        // right-to-left layout.
        record.number?.let {
            FieldRow(stringResource(R.string.cheques_field_number), it, ltrValue = true)
        }
        // The reminder row and the reminder-off link need both this flag and the reminders
        // setting. They are mutually exclusive, and neither shows on cleared or bounced cheques.
        val isOpen =
            state == CardState.WAITING || state == CardState.DUE_TODAY || state == CardState.OVERDUE
        if (isOpen && areRemindersOn) {
            FieldRow(
                stringResource(R.string.cheques_field_reminder),
                stringResource(reminderLabelRes(record.remindDaysBefore)),
            )
        }
        // Works as a button with a 48dp minimum height; clicking it only calls `onReminderOff`,
        // and the card does not change until the caller supplies new inputs.
        if (isOpen && !areRemindersOn) {
            Text(
                stringResource(R.string.cheques_reminder_off),
                modifier =
                    Modifier.fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("cheque-reminder-off")
                        .clickable(role = Role.Button, onClick = onReminderOff)
                        .padding(vertical = 12.dp),
                color = green,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp,
            )
        }
        // Copying `statusOn` into a local lets the null checks below smart-cast it to non-null. A
        // cleared or bounced cheque without a status day simply shows no such row.
        val statusDay = record.statusOn
        if (state == CardState.CLEARED && statusDay != null) {
            FieldRow(
                stringResource(R.string.cheques_field_cleared_on),
                plainDay(statusDay, today, alwaysYear = true),
            )
        }
        if (state == CardState.BOUNCED && statusDay != null) {
            FieldRow(
                stringResource(R.string.cheques_field_bounced_on),
                plainDay(statusDay, today, alwaysYear = true),
            )
        }
    }
}

/**
 * Places the muted label at the start and the value at the end. Top alignment keeps both on the
 * first line when the value wraps.
 */
@Composable
private fun FieldRow(label: String, value: String, ltrValue: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            color = muted,
            fontSize = 14.sp,
            lineHeight = 22.sp,
        )
        // LTR values (such as cheque numbers) are laid out left-to-right as a
        // whole; other values keep the current direction.
        CompositionLocalProvider(
            LocalLayoutDirection provides (if (ltrValue) LayoutDirection.Ltr else LocalLayoutDirection.current)
        ) {
            Text(
                value,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp,
            )
        }
    }
}

/**
 * A pending notice takes priority over the state: while one is set, the card shows only the
 * confirmation with undo and hides the state buttons.
 */
@Composable
private fun ActionArea(
    record: ChequeRecord,
    state: CardState,
    notice: CardNotice?,
    hasUndoFailed: Boolean,
    isIn: Boolean,
    actions: ChequeCardActions,
) {
    if (notice != null) {
        ConfirmationLine(record, notice, hasUndoFailed, isIn, actions.onUndo)
    } else {
        when (state) {
            // Both open-state buttons carry weight 1, so they split the row width equally, minus
            // the 8dp gap.
            CardState.WAITING, CardState.DUE_TODAY, CardState.OVERDUE ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    CardButton(
                        stringResource(R.string.cheques_status_cleared),
                        "cheque-cleared",
                        filled = true,
                        modifier = Modifier.weight(1f),
                        onClick = actions.onCleared,
                    )
                    CardButton(
                        stringResource(R.string.cheques_action_bounced),
                        "cheque-bounced",
                        filled = false,
                        modifier = Modifier.weight(1f),
                        onClick = actions.onBounced,
                    )
                }
            CardState.CLEARED -> Unit // completed card: menu only
            // Only replace is offered here; going back to waiting or deleting is done from the
            // menu.
            CardState.BOUNCED ->
                CardButton(
                    stringResource(R.string.cheques_action_replace),
                    "cheque-replace",
                    filled = false,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = actions.onReplace,
                )
        }
    }
}

/**
 * A pill-shaped button in two styles. Filled uses the green fill with white text. Outlined uses
 * the card fill with a 1.5dp border in `BOUNCED_RED` and matching text.
 */
@Composable
private fun CardButton(
    label: String,
    tag: String,
    filled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(24.dp)
    // The caller's modifier comes first, so its weight or full width sizes the button before the
    // tag, the minimum height and the clipping apply.
    Box(
        modifier =
            modifier.testTag(tag)
                .heightIn(min = 48.dp)
                .clip(shape)
                .then(
                    if (filled) {
                        Modifier.background(green, shape)
                    } else {
                        Modifier.background(card, shape).border(BorderStroke(1.5.dp, BOUNCED_RED), shape)
                    }
                )
                .clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (filled) Color.White else BOUNCED_RED,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 22.sp,
        )
    }
}

/**
 * Shows the result of the last cleared or bounced action, an undo button, and an error line when
 * undo has failed.
 */
@Composable
private fun ConfirmationLine(
    record: ChequeRecord,
    notice: CardNotice,
    hasUndoFailed: Boolean,
    isIn: Boolean,
    onUndo: () -> Unit,
) {
    // For a cleared notice the message picks one of four strings by whether a category is set and
    // by direction, with the formatted amount filled in. For example, a received cheque with a
    // category uses `cheques_cleared_counted_in`. A bounced notice always shows one fixed string.
    val message =
        when (notice) {
            is CardNotice.Cleared ->
                stringResource(
                    when {
                        record.categoryId != null ->
                            if (isIn) R.string.cheques_cleared_counted_in else R.string.cheques_cleared_counted_out
                        else -> if (isIn) R.string.cheques_cleared_in else R.string.cheques_cleared_out
                    },
                    moneyText(record.amountMinor, record.currency),
                )
            is CardNotice.Bounced -> stringResource(R.string.cheques_bounced_done)
        }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                message,
                modifier = Modifier.weight(1f).testTag("cheque-confirmation"),
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
            // The undo button stays in place after a failure, so the user can try again; its 48dp
            // minimum height keeps it a full touch target.
            TextButton(
                onClick = onUndo,
                modifier = Modifier.heightIn(min = 48.dp).testTag("cheque-undo"),
            ) {
                Text(stringResource(R.string.entry_undo), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
        // The failure line appears under the message only while the caller passes `hasUndoFailed`
        // as true; the notice itself stays on screen.
        if (hasUndoFailed) {
            Text(
                stringResource(R.string.entry_undo_failed),
                modifier = Modifier.testTag("cheque-undo-failed"),
                color = clay,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
        }
    }
}
