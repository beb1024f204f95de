package app.garnotec.android.ui.reports

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garnotec.android.R
import app.garnotec.android.data.Book
import app.garnotec.android.data.BookType
import app.garnotec.android.data.Category
import app.garnotec.android.ui.Services
import app.garnotec.android.ui.effectiveRatesOf
import app.garnotec.android.ui.entry.BookNameBar
import app.garnotec.android.ui.form.SheetRequest
import app.garnotec.android.ui.home.RateSheet
import app.garnotec.android.ui.rememberToday
import app.garnotec.android.ui.shop.OwnerLines
import app.garnotec.android.ui.shop.ProfitCard
import app.garnotec.android.ui.theme.accent
import app.garnotec.android.ui.theme.muted
import app.garnotec.core.CategoryBreakdownResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ReportsScreen(
    book: Book, services: Services, month: String,
    onMonthChange: (String) -> Unit,
    onOpenCategory: (cat: String, month: String) -> Unit,
    onConnect: () -> Unit,
    onOpenSettings: () -> Unit,
    onAddEntry: () -> Unit,
    /** Opens a form sheet, such as the owner questions on the profit card. */
    onOpenSheet: (SheetRequest) -> Unit,
) {
    // Raw streams; the report itself is computed off the main thread below via produceState.
    val ratesState = remember { services.rates.state() }.collectAsState(initial = null)
    // Keyed on book.id so that switching books rebuilds the entry and category streams. The rates
    // stream is not tied to a book, so it is created once.
    val entriesState = remember(book.id) { services.entries.ledgerEntries(book.id) }.collectAsState(initial = null)
    val categoriesState = remember(book.id) { services.books.categories(book.id) }.collectAsState(initial = null)
    /** Which month's rate sheet is open, from a rate tap. Null = closed. */
    var rateSheetMonth by rememberSaveable { mutableStateOf<String?>(null) }
    // Today is one of the report's keys, so a change of date recomputes the report.
    val today = rememberToday()

    // Nothing is drawn until all three streams have emitted. Null is only the initial value before
    // the first emission.
    val entries = entriesState.value ?: return
    val categories = categoriesState.value ?: return
    val rates = ratesState.value ?: return
    val baseCurrency = book.baseCurrency
    val rateMap = effectiveRatesOf(rates)

    // Expensive aggregation runs off the main thread, keyed by its inputs.
    val computedState = produceState<Computed?>(null, entries, categories, rateMap, baseCurrency, month, today) {
        value = withContext(Dispatchers.Default) { computeReport(entries, categories, rateMap, baseCurrency, month, today) }
    }
    // This returns only before the first result. Later recomputations keep showing the previous
    // model.
    val computed = computedState.value ?: return
    val model = computed.model
    // A null model means there is nothing to report, so no month range exists.
    if (model == null) {
        // Nothing to report yet: the name bar and the empty prompt.
        Column(Modifier.fillMaxSize()) {
            BookNameBar(book, "reports-book-menu", onOpenSettings)
            EmptyReports(onAddEntry)
        }
        return
    }
    val range = model.range
    val isShop = book.type == BookType.SHOP
    // The range is ordered, so range.last is the newest month. Choosing it switches the wording to
    // the present tense and enables the owner questions.
    val isLatest = model.chosen == range.last

    Column(Modifier.fillMaxSize()) {
        BookNameBar(book, "reports-book-menu", onOpenSettings)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .testTag("reports-scroll"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
        // The picker is bounded by the months the entries span.
        MonthPicker(model.chosen, isLatest, range.first, range.last, onMonthChange)

        if (isShop) {
            ProfitCard(
                model.summary, baseCurrency,
                // The latest month asks in the present; an earlier one names its month.
                if (isLatest) stringResource(R.string.shop_profit_question)
                else stringResource(R.string.reports_profit_question, fullMonthName(model.chosen)),
                stringResource(if (isLatest) R.string.period_same_days else R.string.period_month_before),
                rates.snapshot != null,
                // The latest shop month alone gets the two owner questions.
                if (isLatest) OwnerLines({ onOpenSheet(SheetRequest.Owner(isCapital = false)) },
                    { onOpenSheet(SheetRequest.Owner(isCapital = true)) }) else null,
                onConnect, { rateSheetMonth = it },
            )
            // The basis line under the card.
            Text(
                stringResource(R.string.reports_basis), color = muted, fontSize = 13.sp, lineHeight = 20.sp,
                modifier = Modifier.testTag("reports-basis"),
            )
        } else {
            MonthCard(model.summary, baseCurrency, isLatest, hasSnapshot = rates.snapshot != null,
                onConnect = onConnect, onPickRates = { rateSheetMonth = it })
        }
        // Only when some entry was converted: the rates behind the stated figures.
        if (model.anyConverted) RateNoteFor(baseCurrency, model.held, rates, today)

        SectionHeading(if (isShop) R.string.reports_by_category_shop else R.string.reports_by_category)
        CategorySection(model.breakdown, baseCurrency, categories.associateBy { it.id },
            rates.snapshot != null, onConnect, { rateSheetMonth = it }) { cat -> onOpenCategory(cat, model.chosen) }

        InOutChart(model.slots, model.series, model.chosen, baseCurrency, isShop, onMonthChange,
            hasSnapshot = rates.snapshot != null, onConnect = onConnect, onPickRates = { rateSheetMonth = it })

        // Shops alone get the standalone profit chart; a tap opens that month.
        if (isShop) ProfitChart(model.slots, model.series, model.chosen, baseCurrency, onMonthChange,
            hasSnapshot = rates.snapshot != null, onConnect = onConnect, onPickRates = { rateSheetMonth = it })

        // With one month in the range there is no trend to draw, so the chart is told to treat it
        // as a single month.
        KeptChart(model.slots, model.series, model.chosen, baseCurrency, isShop, model.anyConverted,
            singleMonth = range.first == range.last, onMonthChange, hasSnapshot = rates.snapshot != null,
            onConnect = onConnect, onPickRates = { rateSheetMonth = it })
        }
    }
    // The sheet is drawn after the screen so that it overlays it. The open month is saveable, so
    // the sheet survives recreation. Dismissing it sets the month back to null, which closes it.
    rateSheetMonth?.let { RateSheet(it, rates, services.rates) { rateSheetMonth = null } }
}

@Composable
private fun EmptyReports(onAddEntry: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(Spacing.xxl), verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.reports_empty), style = MaterialTheme.typography.titleLarge)
        Text(stringResource(R.string.reports_empty_detail), color = muted, fontSize = 14.sp,
            textAlign = TextAlign.Center, modifier = Modifier.padding(top = Spacing.xs))
        Text(stringResource(R.string.home_add_entry), color = accent, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clickable(onClick = onAddEntry).padding(top = Spacing.md, bottom = Spacing.xs))
    }
}

/**
 * The category breakdown with its tap-on-a-rate affordance: the footer wording names the tap only
 * when at least one line shows a rate to tap, and tapping opens that line's month sheet.
 */
@Composable
private fun CategorySection(
    r: CategoryBreakdownResult, currency: String, categories: Map<String, Category>,
    hasSnapshot: Boolean, onConnect: () -> Unit, onSelectMonth: (String) -> Unit,
    onOpenCategory: (String) -> Unit,
) {
    // The footer mentions the rate tap only when some line actually shows a rate.
    val anyBar = r.lines.any { l -> l.segments.any { it.rate != null || it.status != null } }
    ChartCard(r.lines, onClickBar = r.lines.any { it.segments.any { s -> s.rate != null || s.status != null } }) {
        BarList(
            lines = r.lines.map { line -> CatLine(categories[line.category]?.effectiveLabel() ?: line.category,
                categoryId = line.category, barSegments(line)) },
            onClickSeg = { line, _ -> onOpenCategory(line.categoryId) },
            onRateLabel = { onSelectMonth(it.month) },
            note = when {
                // When the total is zero or negative there is no footer. Instead, the first line's
                // firstAdded is passed as the lead.
                r.total <= 0 -> null
                anyBar -> stringResource(R.string.reports_unconverted, fmtMoney(r.total, currency))
                else -> stringResource(R.string.reports_basis, fmtMoney(r.total, currency))
            },
            lead = if (r.total <= 0) r.lines.firstOrNull()?.firstAdded else null,
            onConnect = onConnect,
        )
    }
}
