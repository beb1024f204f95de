package app.garnotec.android.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garnotec.android.R
import app.garnotec.android.data.Book
import app.garnotec.android.data.ChequeRecord
import app.garnotec.android.ui.Services
import app.garnotec.android.ui.cheques.WINDOW_DAYS
import app.garnotec.android.ui.cheques.homeCheques
import app.garnotec.android.ui.effectiveRatesOf
import app.garnotec.android.ui.entry.BookNameBar
import app.garnotec.android.ui.rememberToday
import app.garnotec.android.ui.reports.MonthCard
import app.garnotec.android.ui.theme.muted
import app.garnotec.core.balances
import app.garnotec.core.comingUp
import app.garnotec.core.monthSummary

/** The cheques window of the Home card, the same as the Cheques tab's. */
private const val COMING_DAYS = WINDOW_DAYS

/**
 * Home of a home book: the balances with their total, this month's in and out with its progress,
 * the latest entries and the coming cheques.
 */
@Composable
fun HomeScreen(
    book: Book,
    services: Services,
    onConnect: () -> Unit,
    onOpenSettings: () -> Unit,
    onAddEntry: () -> Unit,
    onOpenCheque: (ChequeRecord) -> Unit,
    onSeeAllCheques: () -> Unit,
    onSeeAllEntries: () -> Unit,
    onOpenEntry: (String) -> Unit,
) {
    val entries by remember(book.id) { services.entries.ledgerEntries(book.id) }.collectAsState(initial = null)
    val categories by remember(book.id) { services.books.categories(book.id) }.collectAsState(initial = null)
    val cheques by remember(book.id) { services.cheques.cheques(book.id) }.collectAsState(initial = null)
    val people by remember(book.id) { services.people.people(book.id) }.collectAsState(initial = null)
    val rateState by remember { services.rates.state() }.collectAsState(initial = null)
    // The currency whose rate sheet is open; null when closed.
    var rateCode by rememberSaveable { mutableStateOf<String?>(null) }
    val today = rememberToday()
    // Nothing is drawn until every stream has emitted once.
    val ledger = entries ?: return
    val cats = categories ?: return
    val chequeList = cheques ?: return
    val personList = people ?: return
    val rates = rateState ?: return
    val base = book.baseCurrency
    val effective = effectiveRatesOf(rates)
    val coming = comingUp(chequeList.map { it.toCore() }, today, COMING_DAYS, base, effective)
    val upcoming = homeCheques(coming, chequeList.associateBy { it.id })

    Column(Modifier.fillMaxSize()) {
        BookNameBar(book, "home-book-menu", onOpenSettings)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .testTag("home-scroll"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            TotalCard(base, balances(ledger, base), rates, today, onConnect) { rateCode = it }
            Text(stringResource(R.string.home_this_month), color = muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            MonthCard(
                monthSummary(ledger, base, effective, today.take(7), today), base, true,
                hasSnapshot = rates.snapshot != null, onConnect = onConnect, onSetRate = { rateCode = it },
            )
            LatestSection(
                latestItems(ledger), cats.associateBy { it.id }, false, today,
                onAddEntry, onSeeAllEntries, onOpenEntry,
            )
            // The cheques section shows only while some cheque is coming up.
            if (upcoming.isNotEmpty()) {
                HomeChequesSection(upcoming, personList.associate { it.id to it.name }, today, onOpenCheque, onSeeAllCheques)
            }
        }
    }
    rateCode?.let { RateSheet(it, rates, services.rates) { rateCode = null } }
}
