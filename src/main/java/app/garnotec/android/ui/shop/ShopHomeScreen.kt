/*
 * Draws a shop book's home from six streams (ledger entries, categories, cheques, people, debts
 * and exchange rates), each collected as state that starts at null. Entries, cheques, people and
 * debts feed computeShopHome on Dispatchers.Default. Its model supplies the profit card, the
 * drawer and bank tiles, the debt and cheque rows and the latest entries. Categories and the rate
 * state are read only on the UI side. Nothing is drawn until the model, the categories and the
 * rate state are all non-null. Tapping a missing rate sets rateCode, which keeps RateSheet over
 * the screen until its dismiss callback clears it.
 */
package app.garnotec.android.ui.shop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garnotec.android.R
import app.garnotec.android.data.Book
import app.garnotec.android.ui.RateGapButton
import app.garnotec.android.ui.Services
import app.garnotec.android.ui.cheques.ChequeFilter
import app.garnotec.android.ui.cheques.chequeCountLabel
import app.garnotec.android.ui.effectiveRatesOf
import app.garnotec.android.ui.entry.BookNameBar
import app.garnotec.android.ui.figureText
import app.garnotec.android.ui.form.SheetRequest
import app.garnotec.android.ui.home.LatestSection
import app.garnotec.android.ui.home.NoteLine
import app.garnotec.android.ui.home.RateSheet
import app.garnotec.android.ui.home.TotalCardState
import app.garnotec.android.ui.home.card
import app.garnotec.android.ui.home.totalCardState
import app.garnotec.android.ui.rememberToday
import app.garnotec.android.ui.theme.clay
import app.garnotec.android.ui.theme.green
import app.garnotec.android.ui.theme.hairline
import app.garnotec.android.ui.theme.muted
import app.garnotec.core.CountForm
import app.garnotec.core.arabicCountForm
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Home of a shop book: the month's profit card with the owner lines, the money in the drawer and
 * in the bank, what is owed and the cheques coming up, and the latest entries.
 */
@Composable
fun ShopHomeScreen(
    book: Book,
    services: Services,
    onConnect: () -> Unit,
    onOpenSettings: () -> Unit,
    onAddEntry: () -> Unit,
    openSheet: (SheetRequest) -> Unit,
    onOpenDebts: (Boolean) -> Unit,
    onOpenCheques: (ChequeFilter) -> Unit,
    onSeeAllEntries: () -> Unit,
    onOpenEntry: (String) -> Unit,
) {
    // Each flow is remembered per book id, so opening another book subscribes anew while
    // recompositions of the same book reuse the subscription; the initial null marks a stream that
    // has not emitted yet.
    val entries by remember(book.id) { services.entries.ledgerEntries(book.id) }.collectAsState(initial = null)
    val categories by remember(book.id) { services.books.categories(book.id) }.collectAsState(initial = null)
    val cheques by remember(book.id) { services.cheques.cheques(book.id) }.collectAsState(initial = null)
    val people by remember(book.id) { services.people.people(book.id) }.collectAsState(initial = null)
    val debts by remember(book.id) { services.debts.personDebts(book.id) }.collectAsState(initial = null)
    // Rates do not depend on the book, so this flow is remembered with no key and kept for the
    // composable's whole life.
    val rateState by remember { services.rates.state() }.collectAsState(initial = null)
    // The currency whose rate sheet is open; null when closed.
    var rateCode by rememberSaveable { mutableStateOf<String?>(null) }
    // A date string: it is parsed with LocalDate.parse further down and is a key of the model's
    // producer, so a new day recomputes the model.
    val today = rememberToday()
    val base = book.baseCurrency
    // Derived on every recomposition from the rate state, which may still be null here; it is also
    // a producer key, so fresh rates recompute the model.
    val effective = effectiveRatesOf(rateState)
    // Built off the main thread once every stream has emitted; until then nothing is drawn.
    val model = produceState<ShopHomeModel?>(null, entries, cheques, people, debts, effective, base, today) {
        // A stream still at its initial null ends the producer without setting a value; the
        // producer restarts when any key changes, so the stream's first emission runs it again.
        val ledger = entries ?: return@produceState
        val all = cheques ?: return@produceState
        val personList = people ?: return@produceState
        val debtList = debts ?: return@produceState
        // A key change while this is running cancels the run, so a stale model is never written
        // over a newer one.
        value = withContext(Dispatchers.Default) { computeShopHome(ledger, all, personList, debtList, effective, base, today) }
    }.value ?: return
    // The model does not need the categories or the rate state, so they are checked only now; if
    // either is null the screen returns early, and the rate sheet is not drawn either.
    val cats = categories ?: return
    val rates = rateState ?: return
    // Tells each rate-gap button whether the rate state holds a snapshot yet.
    val hasSnapshot = rates.snapshot != null
    // Shared by the profit card and both tiles: naming a currency opens its rate sheet, which is
    // drawn at the end of this composable.
    val onSetRate = { code: String -> rateCode = code }

    Column(Modifier.fillMaxSize()) {
        BookNameBar(book, "shop-book-menu", onOpenSettings)
        // The book name bar stays fixed; only this inner column scrolls, taking the height left
        // over through weight(1f).
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .testTag("shop-home-scroll"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The two owner lines both open the owner sheet, one with isCapital false and the
            // other with true; the card also gets the month's figures and the rate-gap callbacks.
            ProfitCard(
                model.month, base, stringResource(R.string.shop_profit_question),
                stringResource(R.string.period_same_days), hasSnapshot,
                OwnerLines({ openSheet(SheetRequest.Owner(isCapital = false)) },
                    { openSheet(SheetRequest.Owner(isCapital = true)) }),
                onConnect, onSetRate,
            )

            Heading(R.string.shop_where)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both tiles take weight(1f) and split the row evenly; tileState turns each
                // place's total into the TileState the tile draws, an amount or a currency lacking
                // a rate.
                PlaceTile(R.string.shop_place_drawer, tileState(model.places.cash), "shop-cash", base,
                    hasSnapshot, onConnect, onSetRate, Modifier.weight(1f))
                PlaceTile(R.string.place_bank, tileState(model.places.bank), "shop-bank", base,
                    hasSnapshot, onConnect, onSetRate, Modifier.weight(1f))
            }
            // Looks like a green link but acts as a button, at least 48dp high; it opens the
            // transfer sheet with the request's default arguments.
            Text(
                stringResource(R.string.shop_transfer_between),
                Modifier.testTag("shop-transfer").heightIn(min = 48.dp)
                    .clickable(role = Role.Button) { openSheet(SheetRequest.Transfer()) }.padding(vertical = 14.dp),
                color = green,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The rates behind the places' totals, when they needed any.
            val total = totalCardState(base, model.held, rates, ZoneId.systemDefault(), LocalDate.parse(today))
            // Only a Total result draws a note line; any other card state adds nothing here.
            if (total is TotalCardState.Total) NoteLine(total.note, base, today)

            // The heading and the card are left out entirely when the model has no rows.
            if (model.rows.isNotEmpty()) {
                Heading(R.string.shop_debts_cheques)
                Column(Modifier.fillMaxWidth().card(16.dp)) {
                    // Every row after the first gets a hairline divider above it, so the card
                    // never begins with a line.
                    model.rows.forEachIndexed { index, row ->
                        if (index > 0) HorizontalDivider(color = hairline)
                        // A debt row opens the Debts tab, at what I owe for I_OWE; a cheque row
                        // opens the Cheques tab filtered to its direction.
                        SummaryRowView(row, base) {
                            when (row.kind) {
                                SummaryRowKind.OWED_TO_ME -> onOpenDebts(false)
                                SummaryRowKind.I_OWE -> onOpenDebts(true)
                                SummaryRowKind.CHEQUES_OUT -> onOpenCheques(ChequeFilter.OUT)
                                SummaryRowKind.CHEQUES_IN -> onOpenCheques(ChequeFilter.IN)
                            }
                        }
                    }
                }
            }

            // Categories are indexed by id on each recomposition, so the section can look up an
            // entry's category directly.
            LatestSection(
                model.latest, cats.associateBy { it.id }, true, today,
                onAddEntry, onSeeAllEntries, onOpenEntry,
            )
        }
    }
    // Drawn after the main column so it sits over the screen; rateCode is saveable, so an open
    // sheet comes back after the activity is recreated.
    rateCode?.let { RateSheet(it, rates, services.rates) { rateCode = null } }
}

@Composable
private fun Heading(text: Int) {
    // A muted, semibold section heading taken from a string resource id.
    Text(stringResource(text), color = muted, fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold)
}

/** One place's money in the base, or the rate it still needs. */
@Composable
private fun PlaceTile(
    label: Int,
    state: TileState,
    tag: String,
    base: String,
    hasSnapshot: Boolean,
    onConnect: () -> Unit,
    onSetRate: (String) -> Unit,
    modifier: Modifier,
) {
    // The label is always shown; below it comes either the amount, tagged for tests, or a button
    // to supply the missing rate.
    Column(modifier.card(16.dp).padding(horizontal = 14.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(stringResource(label), color = muted, fontSize = 14.sp, lineHeight = 20.sp)
        when (state) {
            is TileState.Amount -> Text(
                figureText(state.minor, base, state.isConverted),
                Modifier.testTag(tag),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 26.sp,
                maxLines = 1,
            )
            is TileState.CannotConvert -> RateGapButton(state.currency, hasSnapshot, onConnect, onSetRate)
        }
    }
}

@Composable
private fun SummaryRowView(row: SummaryRow, base: String, onClick: () -> Unit) {
    // The kind picks the row's title here, and below it also picks the amount's colour and the
    // count wording.
    val label = when (row.kind) {
        SummaryRowKind.OWED_TO_ME -> R.string.shop_row_owed_to_me
        SummaryRowKind.I_OWE -> R.string.shop_row_i_owe
        SummaryRowKind.CHEQUES_OUT -> R.string.shop_row_cheques_out
        SummaryRowKind.CHEQUES_IN -> R.string.shop_row_cheques_in
    }
    // I_OWE and CHEQUES_OUT draw their amount in clay; the other two kinds draw it in green.
    val owing = row.kind == SummaryRowKind.I_OWE || row.kind == SummaryRowKind.CHEQUES_OUT
    // The test tag is the kind's name in lower case; for example, I_OWE gives shop-row-i_owe.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("shop-row-${row.kind.name.lowercase()}")
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label column takes the spare width, so the amount stays at the end of the row.
        Column(Modifier.weight(1f)) {
            Text(stringResource(label), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
            Text(countLabel(row.kind, row.count), color = muted, fontSize = 13.sp, lineHeight = 20.sp)
        }
        // A total that could not be converted shows no amount.
        row.amountMinor?.let {
            Text(
                figureText(it, base, row.isConverted),
                color = if (owing) clay else green,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

/** The counted people, suppliers or cheques of a row; rows with a zero count are never shown. */
@Composable
private fun countLabel(kind: SummaryRowKind, count: Int): String {
    // Cheque rows use the shared cheque wording; the other rows count people for OWED_TO_ME and
    // suppliers for I_OWE.
    if (kind == SummaryRowKind.CHEQUES_OUT || kind == SummaryRowKind.CHEQUES_IN) return chequeCountLabel(count)
    val people = kind == SummaryRowKind.OWED_TO_ME
    // Only Few and Many pass the count into the string, so a count of 2 reads as the two-form text
    // with no figure; None shares One's string.
    return when (arabicCountForm(count)) {
        CountForm.None, CountForm.One ->
            stringResource(if (people) R.string.people_count_one else R.string.suppliers_count_one)
        CountForm.Two -> stringResource(if (people) R.string.people_count_two else R.string.suppliers_count_two)
        CountForm.Few -> stringResource(if (people) R.string.people_count_few else R.string.suppliers_count_few, count)
        CountForm.Many -> stringResource(if (people) R.string.people_count_many else R.string.suppliers_count_many, count)
    }
}
