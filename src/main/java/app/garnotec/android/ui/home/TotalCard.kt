/*
 * Draws the home screen's balances card and the own-rate bottom sheet. TotalCard turns base,
 * balances, rates and today's date into a TotalCardState. It then shows either the total with a
 * note on its rate or a link asking for a connection or a rate, and always ends with CurrencyGrid,
 * whose non-dollar cells call onEditRate with their code. RateSheet edits one currency's own rate
 * as text, enables Use only when parseUserRate accepts it, and launches save or reset in its own
 * coroutine scope. saveSafely wraps a write so a failure is logged and returned as false instead
 * of thrown.
 */
package app.garnotec.android.ui.home

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garnotec.android.R
import app.garnotec.android.data.RatesRepository
import app.garnotec.android.data.RatesState
import app.garnotec.android.ui.currencyLabel
import app.garnotec.android.ui.dayLabel
import app.garnotec.android.ui.moneyText
import app.garnotec.android.ui.stringByKey
import app.garnotec.android.ui.theme.clay
import app.garnotec.android.ui.theme.disabledFill
import app.garnotec.android.ui.theme.disabledLabel
import app.garnotec.android.ui.theme.green
import app.garnotec.android.ui.theme.ground
import app.garnotec.android.ui.theme.muted
import app.garnotec.core.CurrencyBalance
import app.garnotec.core.parseUserRate

import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Cells per grid row; CurrencyGrid both chunks by it and pads a short last row up to it.
 */
private const val GRID_COLUMNS = 3
/**
 * Lowest factor the 16sp cell amount may shrink to, so the smallest amount size is 9.6sp.
 */
private const val MIN_MONEY_SCALE = 0.6f
/**
 * Currency code whose grid cell is never clickable, and against which the rate sheet quotes every
 * rate.
 */
private const val DOLLAR = "USD"

/**
 * The balances card: the total in the base currency, or a prompt for what the total still
 * needs, above a grid with one cell per currency. A non-dollar cell opens the rate sheet for
 * its currency.
 */
@Composable
fun TotalCard(
    base: String,
    balances: List<CurrencyBalance>,
    rates: RatesState,
    today: String,
    onConnect: () -> Unit,
    onEditRate: (String) -> Unit,
) {
    // The device zone and today's date are handed to totalCardState; LocalDate.parse expects ISO
    // yyyy-MM-dd text and throws DateTimeParseException on anything else.
    val zone = ZoneId.systemDefault()
    val todayDate = LocalDate.parse(today)
    val state = totalCardState(base, balances, rates, zone, todayDate)

    Column(
        modifier = Modifier.fillMaxWidth().card(20.dp).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            stringResource(R.string.home_balances),
            color = muted,
            fontSize = 15.sp,
            lineHeight = 22.sp,
        )

        // One of four states decides what sits between the heading and the grid; GridOnly adds
        // nothing, leaving just heading and grid.
        when (state) {
            is TotalCardState.Total -> {
                Text(
                    text = moneyText(state.minor, base),
                    fontSize = 34.sp,
                    lineHeight = 42.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.testTag("total"),
                )
                // The note travels inside the Total state, so the line under the figure comes from
                // the same state that produced the figure.
                NoteLine(state.note, base, today)
            }
            TotalCardState.NeedsConnection -> {
                LinkButton(
                    stringResource(R.string.rates_cta_connect),
                    onClick = onConnect,
                    tag = "rates-connect",
                )
            }
            is TotalCardState.NeedsRate -> {
                // The label names the missing currency through its currency.in string, and the tap
                // opens the rate sheet for that same code.
                LinkButton(
                    stringResource(R.string.rates_cta_set_rate, stringByKey("currency.in.${state.currency}")),
                    onClick = { onEditRate(state.currency) },
                    tag = "rates-set-rate",
                )
            }
            TotalCardState.GridOnly -> Unit
        }

        // The grid is drawn in every state, below whatever the when added.
        CurrencyGrid(balances, rates, onEditRate)
    }
}

/** One cell per held currency, [GRID_COLUMNS] to a row — the grid wraps, it never scrolls. */
@Composable
fun CurrencyGrid(
    balances: List<CurrencyBalance>,
    rates: RatesState,
    onEditRate: (String) -> Unit,
) {
    // Five balances, for example, chunk into rows of three and two; an empty list draws no rows at
    // all.
    balances.chunked(GRID_COLUMNS).forEach { rowCells ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (balance in rowCells) {
                // hasOwnRate is true when the code is a key of userRates, which adds the own-rate
                // mark under the amount.
                GridCell(
                    balance = balance,
                    hasOwnRate = balance.currency in rates.userRates,
                    modifier = Modifier.weight(1f),
                    onEditRate = onEditRate,
                )
            }
            // Pad a short last row so the cells keep the same width as every other row.
            repeat(GRID_COLUMNS - rowCells.size) { Box(Modifier.weight(1f)) }
        }
    }
}

/** Line under the total telling which rate it was computed with; nothing for [RateNote.None]. */
@Composable
fun NoteLine(note: RateNote, base: String, today: String) {
    if (note == RateNote.None) return
    val key = stringByKey("currency.in.$base")
    // A when over the sealed note must still cover None, so it returns there too although the
    // early return has already taken that case.
    val text = when (note) {
        RateNote.None -> return
        RateNote.Own -> stringResource(R.string.rates_note_own, key)
        RateNote.Today -> stringResource(R.string.rates_note_today, key)
        is RateNote.Older -> stringResource(
            R.string.rates_note_older,
            key,
            dayLabel(note.day, today),
        )
    }
    Text(
        text = text,
        color = muted,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        modifier = Modifier.testTag("rates-note"),
    )
}

/** The card CTA: a full-width tap target at least 44.dp tall, rendered as a green link. */
@Composable
private fun LinkButton(text: String, tag: String, onClick: () -> Unit) {
    // Role.Button lets accessibility services announce the box as a button, and heightIn keeps the
    // 44.dp minimum however short the text is.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .testTag(tag)
            .semantics { role = Role.Button }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = text,
            color = green,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * One grid cell: currency label, amount shrunk to fit a single line, and an own-rate mark when
 * hasOwnRate is set.
 */
@Composable
private fun GridCell(
    balance: CurrencyBalance,
    hasOwnRate: Boolean,
    modifier: Modifier,
    onEditRate: (String) -> Unit,
) {
    val isDollar = balance.currency == DOLLAR
    val cellShape = RoundedCornerShape(12.dp)
    // Read unconditionally so the label exists whenever the cell is clickable; it is what
    // accessibility services announce for the tap action.
    val changeLabel = stringResource(R.string.rates_change)
    // clip comes before background so the fill takes the rounded shape, and clickable comes before
    // padding so touch area and ripple cover the whole cell; mergeDescendants makes label, amount
    // and mark read as one node.
    Column(
        modifier = modifier
            .heightIn(min = 44.dp)
            .clip(cellShape)
            .background(ground)
            .then(
                if (isDollar) {
                    Modifier
                } else {
                    Modifier.clickable(onClickLabel = changeLabel) { onEditRate(balance.currency) }
                },
            )
            .padding(8.dp)
            .testTag("balance-${balance.currency}")
            .semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(currencyLabel(balance.currency), color = muted, fontSize = 13.sp, lineHeight = 18.sp)
        val amount = moneyText(balance.minor, balance.currency)
        // Shrink the amount in steps while it overflows, but never below MIN_MONEY_SCALE.
        var scale by remember(amount) { mutableStateOf(1f) }
        // Each overflowing layout lowers scale by 0.1, which recomposes and lays out again: 16sp
        // goes to 14.4, 12.8, 11.2 and 9.6sp, where maxOf absorbs the float drift and the scale
        // check stops further steps. Keying remember on amount starts a changed amount back at
        // full size.
        Text(
            text = amount,
            fontSize = (16f * scale).sp,
            lineHeight = 22.sp,
            fontWeight = FontWeight.Bold,
            softWrap = false,
            maxLines = 1,
            onTextLayout = { layout ->
                if (layout.didOverflowWidth && scale > MIN_MONEY_SCALE) {
                    scale = maxOf(MIN_MONEY_SCALE, scale - 0.1f)
                }
            },
        )
        if (hasOwnRate) {
            Text(stringResource(R.string.rates_own_mark), color = muted, fontSize = 12.sp,
                lineHeight = 16.sp)
        }
    }
}

/**
 * The own-rate sheet for one currency, entered as the amount of it worth one dollar.
 * "Use" saves and closes; "Reset" shows only when the snapshot has a rate for the currency,
 * removes the own rate and closes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RateSheet(
    code: String,
    rates: RatesState,
    repository: RatesRepository,
    onClose: () -> Unit,
) {
    // Own rates are stored as text keyed by currency code; the snapshot's server average, when
    // present, fills the placeholder and decides whether Reset is offered.
    val ownRate = rates.userRates[code]
    val serverAverage = rates.snapshot?.rates?.get(code)
    // Keyed on code, so opening the sheet for another currency restarts from that currency's own
    // rate, or from empty when it has none; the state object itself is passed to saveRateAndClose.
    val textState = remember(code) { mutableStateOf(ownRate ?: "") }
    var text by textState
    // Parse once per input change: the value decides both the Use button and the invalid line.
    val parsed = parseUserRate(text)
    // Empty text never shows the invalid line, while Use is enabled only while parsed is non-null.
    val invalid = text.isNotEmpty() && parsed == null
    val scope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    ModalBottomSheet(onDismissRequest = onClose) {
        // Keyed on Unit, the focus request runs once when the sheet content enters composition,
        // not again on each keystroke.
        LaunchedEffect(Unit) { requestRateSheetFocus(focusRequester) }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 8.dp)
                .testTag("rate-sheet"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SheetTextButton(
                stringResource(R.string.common_cancel),
                tag = "rate-cancel",
                alignment = Alignment.CenterEnd,
                onClick = onClose,
            )
            val title = stringResource(R.string.rates_sheet_title, stringByKey("currency.in.$code"))
            Text(title, fontSize = 18.sp,
                fontWeight = FontWeight.Bold, lineHeight = 26.sp)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // moneyText formats 100 minor units of USD, the one dollar that the entered amount
                // is worth.
                Text("${moneyText(100L, DOLLAR)} =", fontSize = 16.sp)
                // Both the typed text and the placeholder are forced left to right so digits keep
                // their order in right-to-left locales.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    placeholder = {
                        serverAverage?.let { Text(it, style = TextStyle(textDirection = TextDirection.Ltr)) }
                    },
                    singleLine = true,
                    textStyle = TextStyle(
                        fontSize = 18.sp,
                        textDirection = TextDirection.Ltr,
                        textAlign = TextAlign.Start,
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 56.dp)
                        .focusRequester(focusRequester)
                        .testTag("rate-input")
                        .semantics { contentDescription = title },
                )
                Text(stringByKey("currency.symbol.$code"), fontSize = 16.sp)
            }
            // The error line is always laid out so the sheet keeps its height; while input is
            // valid it is invisible and its semantics are cleared so screen readers skip it.
            Text(
                stringResource(R.string.rates_sheet_invalid),
                color = clay,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                modifier = Modifier
                    .then(if (invalid) Modifier else Modifier.alpha(0f).clearAndSetSemantics {})
                    .testTag("rate-invalid"),
            )
            // Colors and the enabled flag both follow parsed, so a disabled button looks disabled
            // and ignores taps.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("rate-use")
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (parsed != null) green else disabledFill)
                    .clickable(enabled = parsed != null, role = Role.Button) {
                        // The sheet stays open if the write fails.
                        scope.launch {
                            // Runs in the remembered scope, which is cancelled when the sheet
                            // leaves composition.
                            saveRateAndClose(repository, code, textState, onClose)
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    stringResource(R.string.rates_sheet_use),
                    color = if (parsed != null) Color.White else disabledLabel,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Reset appears only when the snapshot has a server rate to fall back on;
            // clearRateAndClose removes the own rate for code.
            if (serverAverage != null) {
                SheetTextButton(
                    stringResource(R.string.rates_sheet_reset),
                    tag = "rate-reset",
                    alignment = Alignment.Center,
                    onClick = {
                        scope.launch {
                            clearRateAndClose(repository, code, onClose)
                        }
                    },
                )
            }
        }
    }
}

/**
 * Runs [write] and reports whether it succeeded; a failure is logged and returns false so the
 * caller can keep the sheet open.
 */
internal suspend fun saveSafely(write: suspend () -> Unit): Boolean =
    try {
        // Returns true only after write completes without throwing.
        write()
        true
    } catch (cancellation: CancellationException) {
        // The imported java.util.concurrent type is what kotlinx.coroutines uses for
        // CancellationException on the JVM, so cancellation is caught here first and rethrown
        // rather than turned into false.
        throw cancellation // structured concurrency: cancellation propagates
    } catch (failure: Exception) {
        // Any other Exception is logged and swallowed; Errors are not caught and still propagate.
        Log.e("RateSheet", "own rate not saved", failure)
        false
    }

/** Full-width text button at least 44.dp tall; [alignment] places its label. */
@Composable
private fun SheetTextButton(text: String, tag: String, onClick: () -> Unit, alignment: Alignment) {
    // Same shape as LinkButton, but the label keeps the default text color and its placement comes
    // from the caller: CenterEnd for Cancel, Center for Reset.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .testTag(tag)
            .semantics { role = Role.Button }
            .clickable(onClick = onClick),
        contentAlignment = alignment,
    ) {
        Text(text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
