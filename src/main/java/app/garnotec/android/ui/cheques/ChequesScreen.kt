/*
 * Renders a book's cheques tab from three flows on Services: the book's cheques, its people and
 * the shared rate state. Nothing is drawn until both cheques and people have their first value.
 * Then comingUp turns the cheques into the window's items, totals, unconverted currencies and an
 * optional shortfall, and laterCheques supplies the cheques past the window. ChequesScreen holds
 * the saveable UI state, which is the filter pill, the later-list toggle and the currency whose
 * rate sheet is open. It passes plain values and callbacks down to the private composables, none
 * of which remember state of their own. Days travel as strings: today is parsed with
 * LocalDate.parse, and due days are compared with it as text.
 */
package app.garnotec.android.ui.cheques

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garnotec.android.R
import app.garnotec.android.currentLanguage
import app.garnotec.android.data.Book
import app.garnotec.android.data.ChequeRecord
import app.garnotec.android.ui.MoneyText
import app.garnotec.android.ui.Services
import app.garnotec.android.ui.amountInBase
import app.garnotec.android.ui.dayOfMonthText
import app.garnotec.android.ui.debts.TabTitle
import app.garnotec.android.ui.deviceRegion
import app.garnotec.android.ui.effectiveRatesOf
import app.garnotec.android.ui.form.Pill
import app.garnotec.android.ui.form.PillRow
import app.garnotec.android.ui.form.PrimaryButton
import app.garnotec.android.ui.home.RateSheet
import app.garnotec.android.ui.home.card
import app.garnotec.android.ui.monthNameOf
import app.garnotec.android.ui.moneyText
import app.garnotec.android.ui.plainDay
import app.garnotec.android.ui.rememberToday
import app.garnotec.android.ui.stringByKey
import app.garnotec.core.ComingUp
import app.garnotec.core.comingUp

import java.time.LocalDate

/** Cheques tab: in/out totals for the coming window, the overdue section, the
 * upcoming and later lists, and the add-cheque action. */

private val DateBlock = Color(0xFFF6F4EF)
/**
 * The amber fill and dark text of the shortfall note; DateBlock above is the fill behind each
 * row's day and month.
 */
private val AmberFill = Color(0xFFFBEFCB)
private val AmberNote = Color(0xFF4A3500)

/**
 * Filter pills start from initialFilter only on first composition; after that the saved value
 * wins, so a new initialFilter argument does not reset the selection.
 */
@Composable
@Suppress("LongParameterList", "CyclomaticComplexMethod")
fun ChequesScreen(
    book: Book,
    services: Services,
    onOpenCheque: (ChequeRecord) -> Unit,
    onAddCheque: () -> Unit,
    initialFilter: ChequeFilter = ChequeFilter.ALL,
) {
    // Keyed on book.id, so switching books builds and collects a new flow instead of keeping the
    // old book's one. The null initial value means "not loaded yet", which is distinct from an
    // empty list.
    val cheques by remember(book.id) {
        services.cheques.cheques(book.id)
    }.collectAsState(initial = null)
    val people by remember(book.id) { services.people.people(book.id) }.collectAsState(initial = null)
    // Rates do not depend on the book, so this flow is remembered once with no key.
    val rateState by remember { services.rates.state() }.collectAsState(initial = null)
    val today = rememberToday()
    // rememberSaveable keeps the chosen filter, the later toggle and an open rate sheet across
    // configuration changes such as rotation.
    var filterValue by rememberSaveable { mutableStateOf(initialFilter) }
    var showsLater by rememberSaveable { mutableStateOf(false) }
    var rateEditCode by rememberSaveable { mutableStateOf<String?>(null) }

    val all = cheques
    val personList = people
    // Returning early until both lists arrive keeps the empty message and zero totals from
    // flashing before the data loads. The rate state may still be null at this point, and
    // effectiveRatesOf receives it as it is.
    if (all == null || personList == null) return
    val rates = effectiveRatesOf(rateState)
    // Person id to name lookup, handed down to every row list.
    val names = personList.associate { it.id to it.name }
    val recs = all.associateBy { it.id }
    // comingUp works on the core model, so each record goes through toCore first. Its result
    // drives the totals, the unconverted line, the shortfall note and the listed rows.
    val coming = comingUp(all.map { it.toCore() }, today, WINDOW_DAYS, book.baseCurrency, rates)
    val later = laterCheques(all, today, filterValue)
    // Emptiness is judged on the unfiltered coming.items and on laterCheques called without
    // filterValue. Picking In or Out alone therefore never swaps the lists for the empty message,
    // and the pills stay on screen even when a filter matches nothing.
    val empty = coming.items.isEmpty() && laterCheques(all, today).isEmpty()
    // The window here must match the window passed to comingUp. Otherwise the helper line would
    // show a different end date from the one that actually cuts off the list.
    val windowEnd = LocalDate.parse(today).plusDays(WINDOW_DAYS.toLong()).toString()

    // Coming-up cheques, narrowed by the selected filter.
    val listed = listedCheques(coming, recs, filterValue)
    // dueOn and today are compared as strings; for zero-padded year-month-day text, this order is
    // the calendar order. A cheque due today is not overdue and falls into active below.
    val overdueNow = listed.filter {
        it.dueOn < today
    }
    // The two filters split listed with no overlap, so every listed cheque appears in exactly one
    // of overdueNow and active.
    val active = listed.filter { it.dueOn >= today }

    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        TabTitle(stringResource(R.string.cheques_title))
        // weight(1f) gives this scroll area all the height left after the title and the button
        // column, so the add button is never pushed off screen.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The empty message replaces the whole body, including the window line, totals and
            // filter pills.
            if (empty) {
                Empty()
            } else {
                // Helper line: the end of the date window.
                Text(
                    stringResource(R.string.cheques_window, plainDay(windowEnd, today)),
                    Modifier.testTag("cheques-window"),
                    color = app.garnotec.android.ui.theme.muted,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
                Totals(coming, baseCurrency = book.baseCurrency)
                if (coming.unconverted.isNotEmpty()) {
                    // A tap stores only the first unconverted code; the RateSheet block at the end
                    // of ChequesScreen reacts to that saved value.
                    UnconvertedLine(coming.unconverted) { rateEditCode = coming.unconverted.first() }
                }
                // With no shortfall reported, shortfallMinor is null and no note is drawn.
                coming.shortfallMinor?.let {
                    Shortfall(it, baseCurrency = book.baseCurrency)
                }
                FilterPills(filterValue) { filterValue = it }
                // The overdue part.
                if (overdueNow.isNotEmpty()) {
                    Text(
                        stringResource(R.string.cheques_overdue_section),
                        Modifier.testTag("cheques-overdue-heading"),
                        color = app.garnotec.android.ui.theme.clay,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 20.sp,
                    )
                    // Overdue rows also pass showsDistance = true, but ChequeRow checks for
                    // overdue first, so these rows read as overdue rather than as a distance.
                    ChequeList(overdueNow, names, today, book.baseCurrency, rates, showsDistance = true, onOpenCheque)
                }
                if (active.isNotEmpty()) {
                    // Upcoming: rows show the distance to the due day.
                    ChequeList(active, names, today, book.baseCurrency, rates, showsDistance = true, onOpenCheque)
                }
                // Later (beyond the window) — collapsed by default.
                if (later.isNotEmpty()) {
                    // Only the count shows until the row is tapped; each tap flips showsLater,
                    // which is saved along with the other UI state.
                    LaterRow(later.size, showsLater) { showsLater = !showsLater }
                    if (showsLater) {
                        // Later rows pass showsDistance = false, so their status is a plain day
                        // instead of a distance.
                        ChequeList(later, names, today, book.baseCurrency, rates, showsDistance = false, onOpenCheque)
                    }
                }
            }
        }
        // The add-cheque action stays reachable below the list.
        Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp), Arrangement.Top, Alignment.Start) {
            PrimaryButton(
                stringResource(R.string.cheques_add),
                true,
                "cheques-add",
                onAddCheque,
            )
        }
    }

    // The sheet appears only when a rate state has loaded and a currency code has been chosen. Its
    // dismiss callback clears rateEditCode, and because that value is saveable, an open sheet
    // comes back after rotation.
    rateState?.let { base ->
        rateEditCode?.let { code ->
            RateSheet(code, base, services.rates) { rateEditCode = null }
        }
    }
}

/**
 * Shown instead of totals and lists when no cheque falls inside or beyond the window.
 */
@Composable
private fun Empty() {
    Column(
        Modifier.padding(vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.cheques_empty),
            Modifier.testTag("cheques-empty"),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 26.sp,
        )
        Text(
            stringResource(R.string.cheques_empty_detail),
            color = app.garnotec.android.ui.theme.muted,
            fontSize = 15.sp,
            lineHeight = 22.sp,
        )
    }
}

/**
 * Counts and approximate flags are derived here from coming.items. The amounts themselves arrive
 * precomputed in inMinor and outMinor.
 */
@Composable
@Suppress("CyclomaticComplexMethod")
private fun Totals(
    coming: ComingUp,
    baseCurrency: String,
) {
    // Counts of the coming-up items per direction.
    val inCount = coming.items.count {
        // Direction is matched as an exact string, so an item with any other direction is counted
        // in neither card.
        it.cheque.direction == "received"
    }
    val outCount = coming.items.count {
        it.cheque.direction == "written"
    }
    // A total is marked approximate only when it includes a converted foreign cheque.
    val inApprox = coming.items.any {
        // Example: a book with base EUR and one received USD cheque. If USD is absent from
        // unconverted, the In total gets the approximate mark; if USD is listed there, that cheque
        // does not make it approximate.
        it.cheque.direction == "received" &&
            it.cheque.currency != baseCurrency &&
            it.cheque.currency !in coming.unconverted
    }
    val outApprox = coming.items.any {
        it.cheque.direction == "written" &&
            it.cheque.currency != baseCurrency &&
            it.cheque.currency !in coming.unconverted
    }
    // The in and out totals side by side.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        TotalCard(
            labelRes = R.string.cheques_total_in,
            arrowRes = R.drawable.ic_arrow_down,
            color = app.garnotec.android.ui.theme.green,
            tag = "total-in",
            minor = coming.inMinor,
            approximate = inApprox,
            count = inCount,
            baseCurrency = baseCurrency,
            Modifier.weight(1f),
        )
        TotalCard(
            labelRes = R.string.cheques_total_out,
            arrowRes = R.drawable.ic_arrow_up,
            color = app.garnotec.android.ui.theme.clay,
            tag = "total-out",
            minor = coming.outMinor,
            approximate = outApprox,
            count = outCount,
            baseCurrency = baseCurrency,
            Modifier.weight(1f),
        )
    }

}

/**
 * The amount line is skipped when minor is null, but the count line is always drawn, so a card
 * with no total still says how many cheques it covers.
 */
@Composable
private fun TotalCard(
    @StringRes labelRes: Int,
    @DrawableRes arrowRes: Int,
    color: Color,
    tag: String,
    minor: Long?,
    approximate: Boolean,
    count: Int,
    baseCurrency: String,
    modifier: Modifier,
) {
    Column(
        modifier
            .testTag(tag)
            .card(16.dp)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The arrow has no content description because the label beside it already carries the
            // meaning.
            Icon(painterResource(arrowRes), contentDescription = null, Modifier.size(18.dp), tint = color)
            Text(
                stringResource(labelRes),
                color = color,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
        }
        minor?.let {
            MoneyText(
                it,
                baseCurrency,
                Modifier.testTag("$tag-amount"),
                isApproximate = approximate,
                fontSize = 22.sp,
                lineHeight = 30.sp,
            )
        }
        Text(
            chequeCountLabel(count),
            color = app.garnotec.android.ui.theme.muted,
            fontSize = 13.sp,
            lineHeight = 20.sp,
        )
    }
}

/** The unconverted line — tapping opens the rate sheet of the first unconverted currency. */
@Composable
private fun UnconvertedLine(
    codes: List<String>,
    onClick: () -> Unit,
) {
    val configuration = LocalConfiguration.current
    // Arabic uses the Arabic comma U+060C followed by a space between currency names; every other
    // language uses a Latin comma and a space.
    val separator = if (currentLanguage(configuration).code == "ar") "\u060c " else ", "
    // Each currency name is looked up by a built key: currency.in. followed by the code.
    val names = codes.map { code ->
        stringByKey("currency.in.$code")
    }
    // The whole row is the tap target; the 48 dp minimum height keeps it large enough.
    Text(
        stringResource(R.string.cheques_total_unconverted, names.joinToString(separator)),
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .testTag("cheques-unconverted")
            .clickable(onClick = onClick),
        color = app.garnotec.android.ui.theme.muted,
        fontSize = 13.sp,
        lineHeight = 20.sp,
    )

}

/**
 * The amount is formatted in the base currency by moneyText and placed into the shortfall
 * sentence.
 */
@Composable
private fun Shortfall(amount: Long, baseCurrency: String) {
    Text(
        stringResource(R.string.cheques_shortfall, moneyText(amount, baseCurrency)),
        Modifier
            .fillMaxWidth()
            .testTag("cheques-shortfall")
            .background(AmberFill, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        color = AmberNote,
        fontSize = 14.sp,
        lineHeight = 22.sp,
    )
}

/**
 * Stateless: the highlighted pill is whatever value the caller passes, and a tap only reports the
 * new filter through onChange.
 */
@Composable
private fun FilterPills(
    value: ChequeFilter,
    onChange: (ChequeFilter) -> Unit,
) {
    PillRow {
        Pill(
            stringResource(R.string.cheques_filter_all),
            value == ChequeFilter.ALL,
            "filter-all",
            onClick = { onChange(ChequeFilter.ALL) },
        )
        Pill(
            stringResource(R.string.cheques_filter_in),
            value == ChequeFilter.IN,
            "filter-in",
            onClick = {
                onChange(ChequeFilter.IN)
            },
        )
        Pill(
            stringResource(R.string.cheques_filter_out),
            value == ChequeFilter.OUT,
            "filter-out",
            onClick = {
                onChange(ChequeFilter.OUT)
            },
        )
    }

}

/** Toggle row for the cheques due after the window. */
@Composable
private fun LaterRow(
    count: Int,
    shown: Boolean,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the padded area is part of the tap target as well.
    Text(
        stringResource(R.string.cheques_later, count),
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .testTag("cheques-later")
            .clickable(
                onClick = onClick,
            ).padding(vertical = 12.dp),
        color = app.garnotec.android.ui.theme.deepGreen,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 24.sp,
    )

}

/** One card holding cheque rows separated by hairlines. */
@Composable
private fun ChequeList(
    items: List<ChequeRecord>,
    names: Map<String, String>,
    today: String,
    baseCurrency: String,
    rates: Map<String, String>,
    showsDistance: Boolean,
    onOpenCheque: (ChequeRecord) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().card(16.dp),
        Arrangement.Top,
        Alignment.Start,
    ) {
        // A divider goes before every row except the first, so three rows get two hairlines.
        items.forEachIndexed { index, cheque ->
            if (index > 0) HorizontalDivider(color = app.garnotec.android.ui.theme.hairline)
            // A personId with no match in names gives an empty name rather than failing.
            ChequeRow(
                cheque,
                names[cheque.personId].orEmpty(),
                today,
                baseCurrency,
                rates,
                showsDistance,
                onClick = { onOpenCheque(cheque) },
            )
        }
    }

}

/** One row: a date block (day + month name), the "From/To" line with bank and
 * status, and the amount with the approximate base-currency value of a foreign cheque. */
@Composable
@Suppress("LongParameterList", "LongMethod")
private fun ChequeRow(
    cheque: ChequeRecord,
    name: String,
    today: String,
    baseCurrency: String,
    rates: Map<String, String>,
    showsDistance: Boolean,
    onClick: () -> Unit,
) {
    // Any direction other than "received" is treated as outgoing for the sign, the colour and the
    // From/To wording.
    val received = cheque.direction == "received"
    val lang = currentLanguage(androidx.compose.ui.platform.LocalConfiguration.current)
    val isOverdue = cheque.dueOn < today
    // Overdue wins over everything else. Otherwise the status is the distance to the due day when
    // showsDistance is set, and a plain day when it is not.
    val status = when {
        isOverdue -> stringResource(R.string.cheques_status_overdue)
        showsDistance -> distanceLabel(cheque.dueOn, today)
        else -> plainDay(cheque.dueOn, today)
    }
    // listOfNotNull drops a null bank, so a cheque without one shows only its status, with no
    // leading separator.
    val subtitle = listOfNotNull(cheque.bank, status).joinToString(" · ")
    // A foreign cheque also shows its estimated base-currency amount.
    val baseMinor = if (cheque.currency == baseCurrency) {
        null
    } else {
        // baseMinor stays null for base-currency cheques, so the second, approximate amount line
        // appears only under foreign ones.
        amountInBase(cheque.amountMinor, cheque.currency, baseCurrency, rates)
    }
    // Money in is signed positive (green), money out negative (clay).
    val signedMinor = if (received) cheque.amountMinor else -cheque.amountMinor
    // mergeDescendants lets a screen reader announce the date, name, status and amounts as one
    // clickable item.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 76.dp)
            .testTag("cheque-row-${cheque.id}")
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = true) {}
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The date block: day and month name.
        Column(
            Modifier
                .width(48.dp)
                .background(DateBlock, RoundedCornerShape(10.dp))
                .padding(vertical = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                dayOfMonthText(cheque.dueOn),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 24.sp,
            )
            // The month name follows the app language and the device region; one line with an
            // ellipsis keeps long names inside the 48 dp block.
            Text(
                monthNameOf(cheque.dueOn, lang.code, deviceRegion()),
                color = app.garnotec.android.ui.theme.muted,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // The detail column shrinks; the amount column's natural width claims first.
        Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
            Text(
                stringResource(if (received) R.string.cheques_row_from else R.string.cheques_row_to, name),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                subtitle,
                color = if (isOverdue) app.garnotec.android.ui.theme.clay else app.garnotec.android.ui.theme.muted,
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // Example: a written cheque of 12500 minor units reaches MoneyText as -12500 with
            // signed = true, so the amount itself shows the direction.
            MoneyText(
                signedMinor,
                cheque.currency,
                color = if (received) app.garnotec.android.ui.theme.green else app.garnotec.android.ui.theme.clay,
                signed = true,
            )
            baseMinor?.let {
                MoneyText(
                    it,
                    baseCurrency,
                    isApproximate = true,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    fontWeight = FontWeight.Medium,
                    color = app.garnotec.android.ui.theme.muted,
                )
            }
        }
    }

}
