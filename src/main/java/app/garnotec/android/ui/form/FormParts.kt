package app.garnotec.android.ui.form

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garnotec.android.R
import app.garnotec.android.ui.Choice
import app.garnotec.android.ui.dayLabel
import app.garnotec.android.ui.stringByKey
import app.garnotec.android.ui.debts.sanitizeAmount
import app.garnotec.android.ui.launch.CurrencyPickerSheet
import app.garnotec.android.ui.launch.LocalCurrencyChoices
import app.garnotec.android.ui.theme.border
import app.garnotec.android.ui.theme.card
import app.garnotec.android.ui.theme.clay
import app.garnotec.android.ui.theme.dashedBorder
import app.garnotec.android.ui.theme.disabledFill
import app.garnotec.android.ui.theme.disabledLabel
import app.garnotec.android.ui.theme.green
import app.garnotec.android.ui.theme.inkSoft
import app.garnotec.android.ui.theme.muted
import app.garnotec.core.Currencies

/** The minimum height of a touch target. */
private val MIN_TOUCH = 48.dp

/**
 * The frame of a bottom-sheet form: a title row with a trailing Cancel, a
 * scrollable field stack, and an optional footer below the scrollable body.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SheetFrame(
    title: String,
    onCancel: () -> Unit,
    testTag: String,
    footer: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The sheet opens fully expanded, with no half-height stop, so a form never opens with its
    // lower fields cut off.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onCancel, sheetState = sheetState) {
        // imePadding lifts both the scrolling body and the footer above the keyboard.
        // navigationBarsPadding keeps the footer clear of the system bar.
        Column(modifier = Modifier.fillMaxWidth().imePadding().navigationBarsPadding()) {
            Column(
                modifier =
                    Modifier
                        .weight(1f, fill = false)
                        .testTag(testTag)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp)
                        .padding(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The title and Cancel scroll with the fields rather than staying pinned.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        title,
                        modifier = Modifier.weight(1f),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 28.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                    // The minimum height keeps Cancel a full touch target even with short text.
                    TextButton(
                        onClick = onCancel,
                        modifier = Modifier.heightIn(min = MIN_TOUCH).testTag("sheet-cancel"),
                    ) { Text(stringResource(R.string.common_cancel)) }
                }
                content()
            }
            // The footer sits outside the scrolling column, so its buttons stay visible however
            // long the field stack grows.
            footer?.let {
                Column(
                    modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) { it() }
            }
        }
    }
}

/** The caption above a field group. */
@Composable
fun FieldLabel(text: String) {
    Text(text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = muted, lineHeight = 20.sp)
}

/** One capsule choice built on the shared [Choice] primitive, with white
 * text when selected. It owns no state — the caller decides what `selected`
 * means. */
@Composable
fun Pill(
    label: String,
    selected: Boolean,
    testTag: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Choice(selected, onClick, testTag, modifier.heightIn(min = MIN_TOUCH), 24) {
        Text(
            label,
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 16.dp, vertical = 6.dp),
            color = if (selected) Color.White else Color.Unspecified,
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            lineHeight = 20.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/** A wrapping row of pills; the caller's content is laid out in a `FlowRow`. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PillRow(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        content()
    }
}

/** A two-way pick made of two equal-width [Pill]s; [onPick] receives true
 * for the first and false for the second. */
@Composable
fun Segmented(
    firstLabel: String,
    secondLabel: String,
    firstSelected: Boolean,
    tagPrefix: String,
    onPick: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both pills take weight 1, so they split the row evenly whatever their label lengths.
        Pill(firstLabel, firstSelected, "$tagPrefix-first", { onPick(true) }, modifier = Modifier.weight(1f))
        // The second is always the negation of the first, so exactly one of the two pills is
        // selected.
        Pill(secondLabel, !firstSelected, "$tagPrefix-second", { onPick(false) }, modifier = Modifier.weight(1f))
    }
}

/** The shared chip control behind a tappable value (date, note). One
 * stadium, two edges: a solid border for a set value, a dashed border for
 * one not yet set. [description], when given, becomes the chip's content
 * description for accessibility. */
@Composable
fun ActionChip(
    label: String,
    tag: String,
    onClick: () -> Unit,
    isDashed: Boolean = false,
    description: String? = null,
) {
    val shape = RoundedCornerShape(24.dp)
    Row(
        modifier =
            Modifier
                .testTag(tag)
                .heightIn(min = MIN_TOUCH)
                .clip(shape)
                .background(if (isDashed) Color.Transparent else card)
                .then(
                    if (isDashed) {
                        // The corner radius matches the 24dp clip shape, so the dashes follow the
                        // chip's rounded edge.
                        Modifier.drawBehind { drawDashed(24.dp.toPx()) }
                    } else {
                        Modifier.border(1.dp, border, shape)
                    },
                )
                .clickable(role = Role.Button, onClick = onClick)
                .then(
                    if (description != null) {
                        // The description is attached only when given. Without one, the label text
                        // is what is read out.
                        Modifier.semantics(mergeDescendants = false) { contentDescription = description }
                    } else {
                        Modifier
                    },
                )
                .padding(horizontal = 16.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            color = inkSoft,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/** Draws the dashed rounded outline of an unset [ActionChip]. */
private fun DrawScope.drawDashed(radiusPx: Float) {
    drawRoundRect(
        color = dashedBorder,
        cornerRadius = CornerRadius(radiusPx),
        style =
            Stroke(
                width = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx())),
            ),
    )
}

/** The currency chip: shows the currency's symbol with a chevron and opens
 * the currency picker sheet, fed from [LocalCurrencyChoices]. It owns the
 * sheet's open state. */
@Composable
fun CurrencyChip(
    currency: String,
    tag: String,
    onPick: (String) -> Unit,
) {
    // Saved across configuration changes, so the picker sheet reopens after a rotation.
    var open by rememberSaveable { mutableStateOf(false) }
    // The spoken label is the localised "currency" caption, a colon, and the currency's name
    // looked up by its code.
    val description = stringResource(R.string.entry_currency) + ": " + stringByKey("currency.name.$currency")
    Row(
        modifier =
            Modifier
                .testTag(tag)
                .heightIn(min = MIN_TOUCH)
                .widthIn(min = 60.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(card)
                .border(1.dp, border, RoundedCornerShape(24.dp))
                .clickable(role = Role.Button) { open = true }
                .semantics { contentDescription = description }
                .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The symbol is looked up by code the same way as the name, so each supported code needs
        // both keys.
        Text(stringByKey("currency.symbol.$currency"), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(4.dp))
        Icon(
            painterResource(R.drawable.ic_chevron_down),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = muted,
        )
    }
    if (open) {
        CurrencyPickerSheet(
            {
                onPick(it)
                open = false
            },
            { open = false },
            LocalCurrencyChoices.current,
        )
    }
}

/** The amount field: a currency chip, then the amount input, filtered
 * through `sanitizeAmount` to the currency's display decimals. The caller
 * owns the `TextFieldValue`. */
@Composable
fun AmountField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    currency: String,
    onCurrencyChange: (String) -> Unit,
    testTag: String,
    autoFocus: Boolean,
    modifier: Modifier = Modifier,
) {
    // The currency must be one Currencies.find knows; any other code throws here before anything
    // is drawn.
    val decimals = Currencies.find(currency)!!.displayDecimals
    val focus = remember { FocusRequester() }
    if (autoFocus) {
        // Focus once on first composition; a failed request is ignored.
        LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        FieldLabel(stringResource(R.string.entry_amount))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CurrencyChip(currency, "$testTag-currency", onCurrencyChange)
            // The amount is laid out left-to-right whatever the locale.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                OutlinedTextField(
                    value = value,
                    onValueChange = { onValueChange(it.copy(text = sanitizeAmount(it.text, decimals))) },
                    modifier = Modifier.weight(1f).heightIn(min = 56.dp).focusRequester(focus).testTag(testTag),
                    textStyle = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Start),
                    placeholder = { Text("0") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
            }
        }
    }
}

/** A `TextFieldValue` with the whole text selected, so typing replaces it. */
fun selectedText(text: String) = TextFieldValue(text, TextRange(0, text.length))

/** The full-width green stadium button; greyed and inert when disabled. */
@Composable
fun PrimaryButton(
    label: String,
    enabled: Boolean,
    testTag: String,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(28.dp)
    Box(
        modifier =
            Modifier
                .testTag(testTag)
                .fillMaxWidth()
                .height(56.dp)
                .clip(shape)
                .background(if (enabled) green else disabledFill)
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (enabled) Color.White else disabledLabel, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/** A destructive action on a clay outline. */
@Composable
fun DestructiveButton(
    label: String,
    testTag: String,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(28.dp)
    Box(
        modifier =
            Modifier
                .testTag(testTag)
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .clip(shape)
                .border(1.5.dp, clay, shape)
                .clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = clay, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 22.sp) }
}

/** A validation message under the field it names. */
@Composable
fun ErrorLine(
    text: String,
    tag: String,
) {
    Text(text, color = clay, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.testTag(tag), lineHeight = 20.sp)
}

/** Shows [field]'s message only after a save attempt, and only when it is
 * the field currently reported missing. */
@Composable
fun MissingLine(
    field: MissingField,
    current: MissingField?,
    triedToSave: Boolean,
) {
    // Only the field currently reported missing matches, so at most one of these lines shows at a
    // time.
    if (triedToSave && current == field) ErrorLine(stringResource(field.messageRes), field.tag)
}

/** A date chip that opens a Material date picker, passing days as
 * `yyyy-MM-dd` strings. [minDay] greys out earlier days; [clearLabel] adds a
 * button that clears a set value; [prefix] is put before the shown label. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateChip(
    value: String?,
    placeholder: String,
    today: String,
    tag: String,
    onChange: (String?) -> Unit,
    minDay: String? = null,
    clearLabel: String? = null,
    prefix: String? = null,
) {
    // Saved across configuration changes, so the open picker survives a rotation.
    var open by rememberSaveable { mutableStateOf(false) }
    // A set value is shown through `dayLabel`; otherwise the placeholder.
    val label = if (value != null) dayLabel(value, today) else placeholder
    val shown = if (prefix != null) "$prefix: $label" else label
    ActionChip(
        label = shown,
        tag = tag,
        onClick = { open = true },
        isDashed = value == null,
        description = stringResource(R.string.entry_date) + ": " + shown,
    )
    // Everything below exists only while the picker is open. Its state is therefore thrown away on
    // close, and each opening starts again from the current value.
    if (!open) return
    // This stays null when no value is set, which leaves the picker with no preselected day.
    val initial = if (value != null) utcMillis(value) else null
    // Open the month view at the set value, else at the floor, else at today.
    val anchored = utcMillis(if (value != null) value else (minDay ?: today))
    val bounds =
        object : SelectableDates {
            // The floor is inclusive: minDay itself can be picked, and only earlier UTC midnights
            // are greyed out.
            override fun isSelectableDate(utcTimeMillis: Long): Boolean = minDay == null || utcMillis(minDay) <= utcTimeMillis
        }
    val state =
        rememberDatePickerState(
            initialSelectedDateMillis = initial,
            initialDisplayedMonthMillis = anchored,
            selectableDates = bounds,
        )
    // Picking a day other than the initial one applies it and closes the picker.
    val picked = state.selectedDateMillis
    // Keyed on the selection, this commits a tapped day straight away without waiting for OK.
    // Tapping the initial day again is not a change, so it neither calls onChange nor closes. With
    // no value set, initial is null, so the first tap always commits.
    LaunchedEffect(picked) {
        if (picked != null && picked != initial) {
            // The picker reports UTC midnight, so dayOf turns it back into the same yyyy-MM-dd
            // day.
            onChange(dayOf(picked))
            open = false
        }
    }
    DatePickerDialog(
        onDismissRequest = { open = false },
        confirmButton = {
            TextButton(
                onClick = {
                    state.selectedDateMillis?.let { onChange(dayOf(it)) }
                    open = false
                },
                modifier = Modifier.testTag("date-ok"),
            ) { Text(stringResource(R.string.common_ok)) }
        },
        // Clear is offered only for a set value when the caller gives a label.
        dismissButton = {
            Row {
                // Clear is shown only when there is something to clear; with no value, the dialog
                // offers just Cancel.
                if (clearLabel != null && value != null) {
                    TextButton(
                        onClick = {
                            onChange(null)
                            open = false
                        },
                        modifier = Modifier.testTag("date-clear"),
                    ) { Text(clearLabel) }
                }
                // Cancel leaves the value as it was, even if a day is highlighted.
                TextButton(onClick = { open = false }) { Text(stringResource(R.string.common_cancel)) }
            }
        },
    ) { DatePicker(state = state) }
}

/** A free-text note behind a chip: dashed while empty, showing the note once
 * set; tapping opens a dialog to edit it. `tag` names the chip; the dialog
 * uses the note-* tags. */
@Composable
fun NoteChip(
    note: String,
    onChange: (String) -> Unit,
    tag: String,
) {
    var open by rememberSaveable { mutableStateOf(false) }
    // A note that is only spaces still counts as set, so the chip shows it with a solid edge.
    val hasNote = note.isNotEmpty()
    val label = if (hasNote) note else stringResource(R.string.entry_note_add)
    ActionChip(label, tag, onClick = { open = true }, isDashed = !hasNote)
    if (!open) return
    // The draft is remembered only while the dialog is open. Cancel or dismiss drops the edit, and
    // the next opening starts from the current note.
    var draft by rememberSaveable { mutableStateOf(note) }
    // maxLines limits how many lines are visible, not how long the note may be; longer text
    // scrolls inside the field.
    AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = {
            TextButton(
                onClick = {
                    onChange(draft)
                    open = false
                },
                modifier = Modifier.testTag("note-ok"),
            ) { Text(stringResource(R.string.common_ok)) }
        },
        dismissButton = { TextButton(onClick = { open = false }) { Text(stringResource(R.string.common_cancel)) } },
        title = { Text(stringResource(R.string.entry_note), fontSize = 17.sp, fontWeight = FontWeight.Bold) },
        text = {
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                modifier = Modifier.fillMaxWidth().testTag("note-input"),
                singleLine = false,
                maxLines = 3,
            )
        },
    )
}

/** A read-and-choose sheet: a title, an optional body, the caller's
 * buttons, and a full-width cancel at the bottom. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChoiceSheet(
    title: String,
    body: String?,
    testTagPrefix: String,
    onDismiss: () -> Unit,
    dismissLabel: String = stringResource(R.string.common_cancel),
    buttons: @Composable ColumnScope.() -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier =
                Modifier
                    .testTag(testTagPrefix)
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp)
            if (body != null) {
                Text(body, fontSize = 15.sp, lineHeight = 22.sp)
            }
            // The buttons share the column's 12dp spacing with the title and body.
            buttons()
            // Cancel always comes last, after the caller's buttons.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth().heightIn(min = MIN_TOUCH).testTag("choice-cancel"),
            ) { Text(dismissLabel, color = green, fontSize = 16.sp) }
        }
    }
}

/** A `yyyy-MM-dd` day as UTC-midnight epoch millis for the picker. */
private fun utcMillis(day: String): Long {
    // The value is parsed as ISO yyyy-MM-dd and throws on any other form. For example,
    // "1970-01-02" gives 86400000. Using UTC both here and in dayOf makes the round trip exact
    // whatever the device zone. A zone west of UTC would otherwise read midnight as the previous
    // day.
    return java.time.LocalDate
        .parse(day)
        .atStartOfDay(java.time.ZoneOffset.UTC)
        .toInstant()
        .toEpochMilli()
}

/** A picker-selected UTC-midnight epoch millis back to its `yyyy-MM-dd`. */
private fun dayOf(millis: Long): String =
    java.time.Instant
        .ofEpochMilli(millis)
        .atZone(java.time.ZoneOffset.UTC)
        .toLocalDate()
        .toString()
