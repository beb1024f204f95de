/*
 * Shows the reports screen for one book. It collects exchange rates, ledger entries and categories
 * as flows and draws nothing until each flow has emitted. It then computes the report on
 * Dispatchers.Default, keyed by those inputs, and lays out a month picker, a month or profit card,
 * a category breakdown and several month charts. Month changes never stay in local state: they go
 * out through onMonthChange and come back as the month parameter. Any rate-gap tap in any section
 * sets one saveable currency code, and that code opens a single RateSheet drawn over the screen.
 */
package app.garnotec.android.ui.reports

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garnotec.android.R
import app.garnotec.android.currentLanguage
import app.garnotec.android.data.Book
import app.garnotec.android.data.BookType
import app.garnotec.android.data.Category
import app.garnotec.android.data.RatesState
import app.garnotec.android.ui.RateGapButton
import app.garnotec.android.ui.Services
import app.garnotec.android.ui.categoryName
import app.garnotec.android.ui.deviceRegion
import app.garnotec.android.ui.effectiveRatesOf
import app.garnotec.android.ui.entry.BookNameBar
import app.garnotec.android.ui.figureText
import app.garnotec.android.ui.form.SheetRequest
import app.garnotec.android.ui.home.NoteLine
import app.garnotec.android.ui.home.RateSheet
import app.garnotec.android.ui.home.TotalCardState
import app.garnotec.android.ui.home.card
import app.garnotec.android.ui.home.totalCardState
import app.garnotec.android.ui.missingCurrency
import app.garnotec.android.ui.monthNameOf
import app.garnotec.android.ui.percentText
import app.garnotec.android.ui.rememberToday
import app.garnotec.android.ui.shop.OwnerLines
import app.garnotec.android.ui.shop.ProfitCard
import app.garnotec.android.ui.tagName
import app.garnotec.android.ui.theme.clay
import app.garnotec.android.ui.theme.deepGreen
import app.garnotec.android.ui.theme.green
import app.garnotec.android.ui.theme.hairline
import app.garnotec.android.ui.theme.muted
import app.garnotec.core.CategoryBreakdownFailed
import app.garnotec.core.CategoryBreakdownReady
import app.garnotec.core.CategoryBreakdownResult
import app.garnotec.core.CategoryRow
import app.garnotec.core.CurrencyBalance
import app.garnotec.core.LedgerEntry
import app.garnotec.core.MonthRange
import app.garnotec.core.MonthSummary
import app.garnotec.core.MonthSummaryFailed
import app.garnotec.core.MonthSummaryReady
import app.garnotec.core.MonthSummaryResult
import app.garnotec.core.NoComparison
import app.garnotec.core.Same
import app.garnotec.core.SeriesMonth
import app.garnotec.core.SpentLess
import app.garnotec.core.SpentMore
import app.garnotec.core.balances
import app.garnotec.core.bookMonthRange
import app.garnotec.core.categoryBreakdown
import app.garnotec.core.monthSummary
import app.garnotec.core.monthlySeries
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Entry point of the reports screen. The month parameter can be null or outside the book's range;
 * the model-building step resolves it to a shown month. Every child section gets the same chosen
 * month, so category taps and chart taps stay consistent with the picker.
 */
@Composable
fun ReportsScreen(
    book: Book, services: Services, month: String?,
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
    // Keyed by book.id, so switching books builds a new flow instead of keeping the old book's
    // stream. The rates flow above is remembered without a key, so it is shared across books. An
    // initial null means "not loaded yet", which is different from an empty list.
    val entriesState = remember(book.id) { services.entries.ledgerEntries(book.id) }.collectAsState(initial = null)
    // Categories are per book as well, so they are also keyed by book.id. The same
    // null-until-loaded rule applies.
    val categoriesState = remember(book.id) { services.books.categories(book.id) }.collectAsState(initial = null)
    /** The currency whose rate sheet is open, from a rate tap. Null = closed. */
    var rateCode by rememberSaveable { mutableStateOf<String?>(null) }
    // Also a key of the computation below, so a change of day reruns the report and moves the "so
    // far" month.
    val today = rememberToday()

    // These three early returns draw nothing until every flow has delivered its first value. A
    // partly loaded report is never shown.
    val entries = entriesState.value ?: return
    val categories = categoriesState.value ?: return
    val rates = ratesState.value ?: return
    val baseCurrency = book.baseCurrency
    // Used as a produceState key. A new map that equals the old one does not restart the work; a
    // map with different contents does.
    val rateMap = effectiveRatesOf(rates)

    // Expensive aggregation runs off the main thread, keyed by its inputs.
    val computedState = produceState<Computed?>(null, entries, categories, rateMap, baseCurrency, month, today) {
        // If any key changes while this runs, the old coroutine is cancelled and a new one starts.
        // The state object is not keyed, so the previous report stays on screen until the new
        // result replaces it.
        value = withContext(Dispatchers.Default) { computeReports(entries, categories, rateMap, baseCurrency, month, today) }
    }
    // Null only before the first computation finishes. After that, recomputes keep showing the
    // last result.
    val computed = computedState.value ?: return
    val model = computed.model
    // A null model means there is nothing to report. Only the name bar and the prompt to add an
    // entry are drawn.
    if (model == null) {
        // Nothing to report yet: the name bar and the empty prompt.
        Column(Modifier.fillMaxSize()) {
            // Uses the same test tag as the full layout below, so the book menu can be found in
            // both states.
            BookNameBar(book, "reports-book-menu", onOpenSettings)
            EmptyReports(onAddEntry)
        }
        return
    }
    // The range comes from the model, so the chosen month and the picker bounds always agree.
    val range = model.range
    val isShop = book.type == BookType.SHOP
    // Month strings are compared by equality. This flag picks present-tense wording, the owner
    // questions on the shop card and the "so far" line.
    val isLatest = model.chosen == range.last

    Column(Modifier.fillMaxSize()) {
        // The name bar stays outside the scrolling column, so it stays fixed while the report
        // scrolls.
        BookNameBar(book, "reports-book-menu", onOpenSettings)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .testTag("reports-scroll"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
        // Passing the range bounds lets the picker disable a chevron at either end of the book's
        // months.
        MonthPicker(model.chosen, isLatest, range.first, range.last, onMonthChange)

        // Shop books get the profit card and the basis line; other books get the in/out month
        // card.
        if (isShop) {
            // The snapshot flag tells the rate-gap buttons whether saved rates exist. The last
            // lambda opens the rate sheet for the tapped currency.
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
                onConnect, { rateCode = it },
            )
            // The basis line under the card.
            Text(
                stringResource(R.string.reports_basis), color = muted, fontSize = 13.sp, lineHeight = 20.sp,
                modifier = Modifier.testTag("reports-basis"),
            )
        } else {
            // Receives the same snapshot flag and rate callback as every other section, so a gap
            // anywhere opens the one sheet.
            MonthCard(model.summary, baseCurrency, isLatest, hasSnapshot = rates.snapshot != null,
                onConnect = onConnect, onSetRate = { rateCode = it })
        }
        // Only when some entry was converted: the rates behind the stated figures.
        if (model.anyConverted) RateNoteFor(baseCurrency, model.held, rates, today)

        // The heading wording differs for shops; the section below is the same for both book
        // types.
        SectionHeading(if (isShop) R.string.reports_by_category_shop else R.string.reports_by_category)
        // If category ids are duplicated, associateBy keeps the last one. A row tap sends the
        // chosen month along, so the detail opens on the month being viewed.
        CategorySection(model.breakdown, baseCurrency, categories.associateBy { it.id },
            rates.snapshot != null, onConnect, { rateCode = it }) { cat -> onOpenCategory(cat, model.chosen) }

        // A bar tap calls onMonthChange, so the whole screen, not just the chart, moves to that
        // month.
        InOutChart(model.slots, model.series, model.chosen, baseCurrency, isShop, onMonthChange,
            hasSnapshot = rates.snapshot != null, onConnect = onConnect, onSetRate = { rateCode = it })

        // Shops alone get the standalone profit chart; a tap opens that month.
        if (isShop) ProfitChart(model.slots, model.series, model.chosen, baseCurrency, onMonthChange,
            hasSnapshot = rates.snapshot != null, onConnect = onConnect, onSetRate = { rateCode = it })

        // isBookSingleMonth is true when the range's first and last months are equal. The kept
        // chart then hides its list of unconverted months.
        KeptChart(model.slots, model.series, model.chosen, baseCurrency, isShop, model.anyConverted,
            isBookSingleMonth = range.first == range.last, onMonthChange, hasSnapshot = rates.snapshot != null,
            onConnect = onConnect, onSetRate = { rateCode = it })
        }
    }
    // The sheet is drawn after the screen so that it overlays it. The open currency is saveable, so
    // the sheet survives recreation. Dismissing it sets the currency back to null, which closes it.
    rateCode?.let { RateSheet(it, rates, services.rates) { rateCode = null } }
}

/**
 * Expects a year-month string. It adds a day so that monthNameOf gets a full date string. Reading
 * LocalConfiguration makes callers recompose when the app language changes.
 */
@Composable
private fun fullMonthName(month: String): String {
    val language = currentLanguage(LocalConfiguration.current).code
    return monthNameOf("$month-01", language, deviceRegion())
}

/**
 * Shown when the book has nothing to report yet. The button hands off to onAddEntry.
 */
@Composable
private fun EmptyReports(onAddEntry: () -> Unit) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Tagged so tests can find the empty state.
        Text(
            stringResource(R.string.reports_empty),
            fontSize = 18.sp,
            lineHeight = 26.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.testTag("reports-empty"),
        )
        Text(stringResource(R.string.reports_empty_detail), fontSize = 15.sp, lineHeight = 22.sp, color = muted)
        // One shape is used for both clip and border, so the outline follows the same rounded edge
        // as the ripple.
        val shape = RoundedCornerShape(22.dp)
        // The 48dp minimum height sets the touch target. Padding comes after clickable, so the
        // whole pill, including its inner padding, reacts to taps.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier
                .padding(top = 12.dp)
                .testTag("reports-add-entry")
                .heightIn(min = 48.dp)
                .clip(shape)
                .border(1.dp, green, shape)
                .clickable(role = Role.Button, onClick = onAddEntry)
                .padding(horizontal = 16.dp),
        ) {
            // The icon has no description because the text beside it already labels the button.
            Icon(painterResource(R.drawable.ic_add), null, Modifier.size(18.dp))
            Text(stringResource(R.string.home_add_entry), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Takes a string resource id. Chart cards reuse this for their headings, so all sections share one
 * heading style.
 */
@Composable
private fun SectionHeading(text: Int) {
    Text(
        stringResource(text),
        fontSize = 14.sp,
        lineHeight = 20.sp,
        fontWeight = FontWeight.SemiBold,
        color = muted,
    )
}

/**
 * Builds the screen's whole model from plain data. It has no Compose calls, so it can run on a
 * background dispatcher. It returns null when the ledger has no month range for today. Otherwise
 * every core call gets the same ledger, base currency, rates, chosen month and today, so the card,
 * breakdown and charts describe the same month.
 */
internal fun buildReportsModel(
    newestFirst: List<LedgerEntry>,
    categories: List<Category>,
    rates: Map<String, String>,
    base: String,
    month: String?,
    today: String,
): ReportsModel? {
    // asReversed returns a reversed view, not a copy. The core functions get the entries in the
    // reverse order of the input list.
    val ledger = newestFirst.asReversed()
    // No range means there is nothing to report, and the caller shows the empty prompt.
    val range = bookMonthRange(ledger, today) ?: return null
    // Null means the latest month. A month before range.first is clamped up to it, and one after
    // range.last is clamped down. The string comparison follows calendar order only while months
    // share one zero-padded year-month format.
    val selectedMonth = (month ?: range.last).coerceIn(range.first, range.last)
    // The summary can be ready or failed. A failed summary carries the error that names the
    // missing currency.
    val summary = monthSummary(ledger, base, rates, selectedMonth, today)
    // Only categories whose direction is "money_out" are kept, in their sort order. Their ids are
    // passed as the ordered list for the breakdown.
    val moneyOutCategoryIds = categories
        .filter { it.direction == "money_out" }
        .sortedBy { it.sort }
        .map { it.id }
    val breakdown = categoryBreakdown(
        ledger,
        base,
        rates,
        selectedMonth,
        today,
        moneyOutCategoryIds,
    )
    // Six months ending at the window end month.
    val monthSeries = monthlySeries(
        ledger,
        base,
        rates,
        windowEndMonth(selectedMonth, range.last),
        WINDOW_SLOTS,
        today,
    )
    // Turns the series into the slots that every chart and table below reads.
    val slots = chartSlots(monthSeries)
    // True when the summary, the breakdown or any chart slot used a conversion. Failed results
    // count as not converted because their safe casts give null.
    val isConverted = (summary as? MonthSummaryReady)?.summary?.current?.isConverted == true ||
        (breakdown as? CategoryBreakdownReady)?.breakdown?.isConverted == true ||
        slots.any { it.isConverted }
    // The balances per currency are stored as held and feed the rate note that explains converted
    // figures.
    return ReportsModel(range, selectedMonth, summary, breakdown, monthSeries, slots, isConverted, balances(ledger, base))
}

/**
 * The title and the "so far" line sit between two chevrons. Each chevron targets a neighbouring
 * month inside first..last.
 */
@Composable
private fun MonthPicker(month: String, isCurrent: Boolean, first: String, last: String, onChange: (String) -> Unit) {
    // Neighbouring months, kept within the first..last range.
    val prev = neighbourMonth(month, -1, first, last)
    // A null neighbour disables its chevron, so the picker cannot leave the range.
    val next = neighbourMonth(month, 1, first, last)
    // SpaceBetween and the weighted middle column keep the chevrons at the edges and the title
    // centred.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // The unrotated glyph is the previous control.
        Chevron(R.string.reports_month_prev, "month-prev", prev, 0f, onChange)
        // The weight makes the title take all the width the chevrons leave.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            // The title is the full month name and four digit year.
            Text(
                "${fullMonthName(month)} ${month.take(4)}",
                Modifier.testTag("month-title"),
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp,
                lineHeight = 26.sp,
            )
            // Only the latest month is still in progress, so only it gets the "so far" line.
            if (isCurrent) Text(
                stringResource(R.string.reports_month_so_far),
                Modifier.testTag("month-so-far"),
                fontSize = 13.sp,
                lineHeight = 20.sp,
                color = muted,
            )
        }
        // The ic_chevron_start glyph points to the row start, so a rotation of
        // 180 degrees draws the next (forward) control.
        Chevron(R.string.reports_month_next, "month-next", next, 180f, onChange)
    }
}

/**
 * The label is a string resource and becomes the icon's content description. A null target dims
 * the chevron and turns clicks off.
 */
@Composable
private fun Chevron(label: Int, tag: String, target: String?, rotation: Float, onChange: (String) -> Unit) {
    // Drives both the dimming and the clickable state, so the two always match.
    val enabled = target != null
    Box(
        Modifier.size(48.dp).testTag(tag)
            .alpha(if (enabled) 1f else 0.35f)
            .clickable(enabled = enabled, role = Role.Button) { target?.let(onChange) },
        contentAlignment = Alignment.Center,
    ) {
        // The rotation applies only to the glyph, not to the 48dp touch box.
        Icon(
            painterResource(R.drawable.ic_chevron_start),
            contentDescription = stringResource(label),
            Modifier.size(24.dp).rotate(rotation),
        )
    }
}

/**
 * The non-shop month card shows in, out, the kept or overspent net, and the spending comparison. A
 * failed summary shows only the rate gap.
 */
@Composable
internal fun MonthCard(
    result: MonthSummaryResult,
    base: String,
    isCurrentMonth: Boolean,
    hasSnapshot: Boolean,
    onConnect: () -> Unit,
    onSetRate: (String) -> Unit,
) {
    Column(
        modifier =
            Modifier.fillMaxWidth().card(radius = 20.dp).padding(16.dp).testTag("month-card"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A failed month shows the rate gap inside the card instead of its figures.
        if (result is MonthSummaryFailed) {
            // Column is inline, so this return leaves MonthCard itself. The card then holds only
            // the gap button.
            RateGapButton(missingCurrency(result.error), hasSnapshot, onConnect, onSetRate)
            return
        }
        // Any result that is not failed is treated as ready here.
        val summary = (result as MonthSummaryReady).summary
        val totals = summary.current
        // In is shown in green with a down arrow. Its converted flag marks it as approximate.
        InOutRow(
            R.string.home_in,
            R.drawable.ic_arrow_down,
            green,
            "report-in",
            figureText(totals.inMinor, base, totals.inConverted),
        )
        // Out uses clay with an up arrow.
        InOutRow(
            R.string.home_out,
            R.drawable.ic_arrow_up,
            clay,
            "report-out",
            figureText(totals.outMinor, base, totals.outConverted),
        )
        // Separates the raw flows from the net line.
        HorizontalDivider(color = hairline)
        // Strictly greater, so equal in and out counts as kept with a net of zero.
        val overspent = totals.outMinor > totals.inMinor
        // Always unsigned; the label carries the direction. For example, in 5000 and out 7000
        // shows 2000 under the overspent label.
        val net = abs(totals.inMinor - totals.outMinor)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label switches between kept and overspent; the figure beside it stays unsigned.
            Text(
                stringResource(
                    if (overspent) R.string.reports_overspent else R.string.reports_kept
                ),
                modifier = Modifier.weight(1f),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 24.sp,
            )
            // The net figure uses the profit converted flag, not the in or out flags.
            Text(
                text = figureText(net, base, totals.profitConverted),
                modifier = Modifier.testTag("report-kept"),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 26.sp,
                maxLines = 1,
            )
        }
        // Called after the net row, so the comparison sits at the bottom of the card.
        ProgressLine(summary, base, isCurrentMonth)
    }
}

/**
 * One labelled amount line. The tag lets tests read the amount on its own.
 */
@Composable
private fun InOutRow(label: Int, arrow: Int, color: Color, tag: String, amount: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The arrow is decorative; the coloured label and the amount carry the meaning.
        Icon(
            painter = painterResource(arrow),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = color,
        )
        // The weight pushes the amount to the row's end.
        Text(
            stringResource(label),
            modifier = Modifier.weight(1f),
            color = color,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 24.sp,
        )
        // maxLines 1 keeps long amounts from wrapping under the label.
        Text(
            amount,
            modifier = Modifier.testTag(tag),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 26.sp,
            maxLines = 1,
        )
    }
}

/**
 * Compares this month's spending with the previous month. The current month uses home-screen
 * wording, which includes the day of the month; past months use report wording.
 */
@Composable
private fun ProgressLine(
    summary: MonthSummary,
    mainCurrency: String,
    isCurrent: Boolean,
) {
    // Its kind picks the headline, the icon and the tint.
    val progress = summary.spendingProgress
    val headline = when (progress) {
        // With no comparison the function returns here and draws nothing.
        NoComparison -> return
        is Same -> stringResource(if (isCurrent) R.string.home_progress_same else R.string.reports_progress_same)
        is SpentMore -> stringResource(
            if (isCurrent) R.string.home_progress_more else R.string.reports_progress_more,
            percentText(progress.percent),
        )
        is SpentLess -> stringResource(
            if (isCurrent) R.string.home_progress_less else R.string.reports_progress_less,
            percentText(progress.percent),
        )
    }
    // This month's spending, flagged approximate when converted.
    val outText = figureText(summary.current.outMinor, mainCurrency, summary.current.outConverted)
    // Without a previous month, its spending counts as zero.
    val previousOutText = figureText(
        summary.previous?.outMinor ?: 0L,
        mainCurrency,
        summary.previous?.outConverted ?: false,
    )
    // The current-month string takes three arguments: the day of the month, this month's out and
    // last month's out. The past-month string takes only the two figures. The spread operator
    // passes whichever array is chosen as the format arguments.
    val detail = stringResource(
        if (isCurrent) R.string.home_progress_detail else R.string.reports_progress_detail,
        *(
            if (isCurrent) {
                arrayOf(
                    summary.dayOfMonth.toString(),
                    outText,
                    previousOutText,
                )
            } else {
                arrayOf(
                    outText,
                    previousOutText,
                )
            }
        ),
    )
    // Same falls through to the flat icon in muted. Only an actual change gets a direction and
    // colour.
    val (iconRes, tint) = when (progress) {
        is SpentLess -> R.drawable.ic_trend_down to green
        is SpentMore -> R.drawable.ic_trend_up to clay
        else -> R.drawable.ic_trend_flat to muted
    }
    // Top alignment keeps the icon level with the first headline line when the detail wraps.
    Row(
        modifier = Modifier.padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon is decorative; the headline text states the change.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = tint,
        )
        // The headline and detail stack to the right of the icon.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Always deep green, whatever the direction; only the icon's tint changes.
            Text(
                text = headline,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                color = deepGreen,
                lineHeight = 22.sp,
                modifier = Modifier.testTag("report-progress"),
            )
            // The detail names the figures the headline percent came from.
            Text(text = detail, fontSize = 13.sp, lineHeight = 20.sp)
        }
    }
}

/**
 * Draws the rate note under the card by reusing the home screen's total-card logic on the held
 * balances. It uses the system time zone and today's date.
 */
@Composable
private fun RateNoteFor(base: String, held: List<CurrencyBalance>, rateState: RatesState, today: String) {
    // LocalDate.parse expects an ISO year-month-day string and throws on any other format.
    val state = totalCardState(
        base,
        held,
        rateState,
        ZoneId.systemDefault(),
        LocalDate.parse(today),
    )
    // Only a Total state has a note. Every other state draws nothing here.
    if (state is TotalCardState.Total) {
        NoteLine(state.note, base, today)
    }
}

/**
 * Money-out categories for the chosen month, each with its figure, share and a bar. A failed
 * breakdown shows the rate gap, and an empty one shows a notice.
 */
@Composable
private fun CategorySection(
    result: CategoryBreakdownResult,
    base: String,
    categoryById: Map<String, Category>,
    hasSnapshot: Boolean,
    onConnect: () -> Unit,
    onSetRate: (String) -> Unit,
    onOpen: (String) -> Unit,
) {
    // One card wraps every state, so the section keeps its frame whatever it shows.
    Column(
        Modifier
            .fillMaxWidth()
            .card(16.dp)
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .testTag("category-section"),
    ) {
        // Anything other than a failed result is treated as ready in the else branch.
        when (result) {
            is CategoryBreakdownFailed -> RateGapButton(
                missingCurrency(result.error),
                hasSnapshot,
                onConnect,
                onSetRate,
            )

            else -> {
                // All rows share the breakdown's single converted flag.
                val breakdown = (result as CategoryBreakdownReady).breakdown
                // A ready breakdown with no rows means no money went out this month.
                if (breakdown.rows.isEmpty()) {
                    // Tagged so tests can tell this state apart from an error.
                    Text(
                        stringResource(R.string.reports_by_category_empty),
                        Modifier
                            .testTag("category-empty")
                            .padding(vertical = 8.dp),
                        color = muted,
                        fontSize = 15.sp,
                        lineHeight = 22.sp,
                    )
                } else {
                    // maxOf throws on an empty list; the empty case is handled just above, so it
                    // never reaches here.
                    val biggest = breakdown.rows.maxOf { it.amountMinor }
                    breakdown.rows.forEach { row ->
                        val category = categoryById[row.category]
                        val name = categoryName(category)
                        val figure = figureText(row.amountMinor, base, breakdown.isConverted)
                        // Picks between the taken-back wording, the tiny-share wording and a plain
                        // percent.
                        val shareText = categoryShareText(row.amountMinor, row.sharePercent)
                        // Taken-back rows get their own spoken text and no bar.
                        val taken = shareText == CategoryShareText.TAKEN_BACK
                        val share = when (shareText) {
                            CategoryShareText.TAKEN_BACK -> stringResource(R.string.reports_category_back)
                            CategoryShareText.TINY -> stringResource(R.string.reports_share_tiny)
                            CategoryShareText.PERCENT -> percentText(row.sharePercent)
                        }
                        // Taken-back rows join name, figure and share directly; other rows use the
                        // formatted resource.
                        val rowA11y = if (taken) {
                            "$name: $figure, $share"
                        } else {
                            stringResource(R.string.reports_category_a11y, name, figure, share)
                        }
                        // The row is one 48dp-minimum button. Its content description replaces
                        // reading the two texts one by one.
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .testTag("category-row-${category?.tagName.orEmpty()}")
                                .clickable(
                                    role = Role.Button,
                                    onClick = {
                                        onOpen(row.category)
                                    },
                                )
                                .semantics { contentDescription = rowA11y }
                                .padding(vertical = 6.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // The name on the left takes the free width; figure and share sit at
                            // the end.
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The name may wrap; the figure beside it stays on one line.
                                Text(
                                    name,
                                    modifier = Modifier.weight(1f),
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    lineHeight = 22.sp,
                                )
                                // The figure and the share text share one muted line.
                                Text(
                                    "$figure · $share",
                                    color = muted,
                                    fontSize = 14.sp,
                                    lineHeight = 22.sp,
                                    maxLines = 1,
                                )
                            }
                            // Share bar, sized against the largest row; hidden
                            // for taken-back rows.
                            if (!taken) {
                                // The width fraction comes from barFraction of this row's amount
                                // against the largest.
                                Box(
                                    Modifier
                                        .fillMaxWidth(barFraction(row.amountMinor, biggest))
                                        .height(8.dp)
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(clay)
                                        .testTag("category-bar-${category?.tagName.orEmpty()}"),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Click handler of a category row: passes the row's category on. */
private fun categorySectionRowClick(onCategory: (String) -> Unit, row: CategoryRow) =
    onCategory(row.category)

/**
 * Chart month labels. Each slot gets its full month name, and the year is added only where
 * slotShowsYear says so for that index.
 */
@Composable
private fun fullLabels(slots: List<ChartSlot>): List<String> {
    // Full month names, with the year appended where the slot list calls for it.
    val months = slots.map { slot -> slot.month }
    // The whole month list goes to slotShowsYear, so it can decide from neighbouring slots.
    return slots.mapIndexed { index, slot ->
        val name = fullMonthName(slot.month)
        if (slotShowsYear(months, index)) "$name ${slot.month.take(4)}" else name
    }
}

/**
 * One chart section: its heading above a [card] holding the header text, the optional [legend],
 * a toggle between the [plot] and the [table], and the [notes] below them.
 */
@Composable
private fun ChartCard(
    headingRes: Int,
    header: String,
    tag: String,
    legend: @Composable (() -> Unit)?,
    notes: @Composable () -> Unit,
    plot: @Composable () -> Unit,
    table: @Composable () -> Unit,
) {
    // Plain remember, not saveable: the table view resets to the plot when the screen is
    // recreated. Each card keeps its own toggle.
    var expanded by remember { mutableStateOf(false) }
    // Read here so the semantics block below can use it.
    val heading = stringResource(headingRes)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The heading sits outside the card.
        SectionHeading(headingRes)
        // The card's spoken description comes from the heading and the header sentence.
        Column(
            Modifier
                .fillMaxWidth()
                .card(16.dp)
                .padding(14.dp)
                .testTag(tag)
                // Read as "<heading>. <header>".
                .semantics {
                    // Format is the heading, a full stop, then the header.
                    contentDescription = "$heading. $header"
                },
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The header is the selected month's sentence, passed in by the chart builder.
            Text(
                header,
                modifier = Modifier.testTag("$tag-header"),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp,
            )
            // Only the in/out chart passes a legend; the others pass null and skip this.
            legend?.invoke()
            // The toggle is aligned to the end with a 44dp minimum height and flips between plot
            // and table.
            Box(
                Modifier
                    .align(Alignment.End)
                    .testTag("$tag-toggle")
                    .heightIn(min = 44.dp)
                    .clickable(role = Role.Button) { expanded = !expanded },
                contentAlignment = Alignment.Center,
            ) {
                // The label names the action the next tap performs.
                Text(
                    stringResource(
                        if (expanded) R.string.reports_table_hide
                        else R.string.reports_table_show,
                    ),
                    color = green,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Plot and table never show together; the table replaces the plot.
            if (expanded) table() else plot()
            // Notes show in both views.
            notes()
        }
    }
}

/**
 * A colour swatch plus an arrow icon, so the series can be told apart without relying on colour
 * alone.
 */
@Composable
private fun LegendItem(color: Color, arrow: Int, label: Int) {
    // End padding spaces the items when the legend row wraps.
    Row(
        modifier = Modifier.padding(end = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 12dp rounded square in the series colour.
        Box(
            Modifier
                .size(12.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(color),
        )
        // The arrow is decorative; the label names the series.
        Icon(
            painter = painterResource(arrow),
            contentDescription = null,
            modifier = Modifier.size(14.dp),
        )
        // The label is a string resource id resolved here.
        Text(stringResource(label), fontSize = 13.sp, lineHeight = 20.sp)
    }
}

/**
 * Draws nothing when no month in the series has an error.
 */
@Composable
private fun UnconvertedNote(
    series: List<SeriesMonth>,
    hasSnapshot: Boolean,
    onConnect: () -> Unit,
    onSetRate: (String) -> Unit,
) {
    // Only the first month that failed to convert drives the note.
    val month = series.firstOrNull { it.error != null } ?: return
    // A general note that some months could not be converted.
    Text(
        stringResource(R.string.reports_unconverted),
        modifier = Modifier.testTag("reports-unconverted"),
        color = muted, fontSize = 13.sp, lineHeight = 20.sp,
    )
    // The filter above means this month has an error. Its missing currency drives the gap button.
    RateGapButton(missingCurrency(month.error!!), hasSnapshot, onConnect, onSetRate)
}

// The in/out, profit and kept chart builders of the reports screen. They turn slots
// into labelled rows and hand them to the shared chart card.

/** In and out per month, with a sentence headline for the selected month, a plot and a table. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun InOutChart(
    slots: List<ChartSlot>,
    series: List<SeriesMonth>,
    selected: String,
    base: String,
    isShop: Boolean,
    onSelect: (String) -> Unit,
    hasSnapshot: Boolean,
    onConnect: () -> Unit,
    onSetRate: (String) -> Unit,
) {
    // One sentence per month; the selected month's sentence is the card's headline.
    val sentences = slots.map { slot ->
        val month = fullMonthName(slot.month)
        // A null amount means the slot could not be stated. The sentence below then falls back to
        // the month and a question mark.
        val inMoney = slot.inMinor?.let { figureText(it, base, slot.inConverted) }
        val outMoney = slot.outMinor?.let { figureText(it, base, slot.outConverted) }
        when {
            // Both in and out must be known for the full sentence.
            inMoney != null && outMoney != null ->
                stringResource(R.string.reports_header_in_out, month, inMoney, outMoney)
            else -> "$month — ?"
        }
    }
    // A selected month not found among the slots gives index -1, which is coerced to 0, so the
    // first slot's sentence is used. getOrElse covers an empty slot list.
    val headline = sentences.getOrElse(
        slots.indexOfFirst { it.month == selected }.coerceAtLeast(0),
    ) { fullMonthName(slots.firstOrNull()?.month ?: "") }
    // Resolved outside the table lambda, then reused as the first column header.
    val monthHeader = stringResource(R.string.reports_table_month)
    // Shops label the two series income and expenses.
    val labelIn = if (isShop) R.string.shop_income else R.string.home_in
    val labelOut = if (isShop) R.string.shop_expenses else R.string.home_out

    // Heading wording differs for shops. Sentences double as spoken descriptions for each plot
    // slot.
    ChartCard(
        if (isShop) R.string.reports_in_out_shop else R.string.reports_in_out,
        headline,
        "chart-inout",
        legend = {
            FlowRow {
                // The green swatch and down arrow match the in series.
                LegendItem(ChartGreen, R.drawable.ic_arrow_down, labelIn)
                // The clay swatch and up arrow match the out series.
                LegendItem(ChartClay, R.drawable.ic_arrow_up, labelOut)
            }
        },
        notes = {
            UnconvertedNote(
                series = series,
                hasSnapshot = hasSnapshot,
                onConnect = onConnect,
                onSetRate = onSetRate,
            )
        },
        plot = {
            ChartPlot(
                kind = ChartKind.IN_OUT,
                slots = slots,
                selectedMonth = selected,
                currency = base,
                monthLabels = fullLabels(slots),
                slotDescriptions = sentences,
                hatchMoneyOut = rememberDifferentiateWithoutColour(),
                onSelect = onSelect,
                tag = "chart-inout-plot",
            )
        },
        table = {
            val rows = slots.reversed().map { slot ->
                listOf(
                    fullMonthName(slot.month),
                    slot.inMinor?.let { figureText(it, base, slot.inConverted) } ?: "?",
                    slot.outMinor?.let { figureText(it, base, slot.outConverted) } ?: "?",
                )
            }
            ChartTable(
                headers = listOf(
                    monthHeader,
                    stringResource(labelIn),
                    stringResource(labelOut),
                ),
                rows = rows,
                tag = "chart-inout-table",
            )
        },
    )
}

/** Profit per month, with a sentence headline for the selected month, a plot and a table. */
@Composable
private fun ProfitChart(
    slots: List<ChartSlot>,
    series: List<SeriesMonth>,
    selected: String,
    base: String,
    onSelect: (String) -> Unit,
    hasSnapshot: Boolean,
    onConnect: () -> Unit,
    onSetRate: (String) -> Unit,
) {
    // One sentence per slot. These serve as the header and as each plot slot's description.
    val sentences = slots.map { slot -> profitSentence(base, slot) }
    // Needs at least one slot. A selected month that is missing falls back to the first slot's
    // sentence.
    val headline = sentences[slots.indexOfFirst { it.month == selected }.coerceAtLeast(0)]

    // No legend for a single series. Money out is never hatched in this chart.
    ChartCard(
        R.string.reports_profit_by_month,
        headline,
        "chart-profit",
        null,
        notes = {
            UnconvertedNote(
                series = series,
                hasSnapshot = hasSnapshot,
                onConnect = onConnect,
                onSetRate = onSetRate,
            )
        },
        plot = {
            ChartPlot(
                kind = ChartKind.PROFIT,
                slots = slots,
                selectedMonth = selected,
                currency = base,
                monthLabels = fullLabels(slots),
                slotDescriptions = sentences,
                hatchMoneyOut = false,
                onSelect = onSelect,
                tag = "chart-profit-plot",
            )
        },
        table = {
            val rows = slots.reversed().map { slot ->
                listOf(
                    fullMonthName(slot.month),
                    slot.profitMinor?.let { figureText(it, base, slot.profitConverted) } ?: "?",
                )
            }
            ChartTable(
                headers = listOf(
                    stringResource(R.string.reports_table_month),
                    stringResource(R.string.reports_table_profit),
                ),
                rows = rows,
                tag = "chart-profit-table",
            )
        },
    )
}

/**
 * The headline is built from the unsigned amount and the direction, so the sign is
 * carried by the wording rather than by the money string.
 */
@Composable
private fun profitSentence(base: String, slot: ChartSlot): String {
    // The month name starts every wording below.
    val month = fullMonthName(slot.month)
    // A null profit means the month could not be converted. The sentence then says no rate is
    // available.
    val profit = slot.profitMinor ?: return stringResource(R.string.reports_header_no_rate, month)
    // For example, a profit of -1250 is formatted as 1250 and placed in the loss wording.
    val magnitude = figureText(abs(profit), base, slot.profitConverted)
    return when {
        // Positive amounts use profit wording.
        profit > 0 -> stringResource(R.string.reports_header_profit, month, magnitude)
        // Negative amounts use loss wording.
        profit < 0 -> stringResource(R.string.reports_header_loss, month, magnitude)
        else -> stringResource(R.string.reports_header_even, month)
    }
}

/**
 * Kept figures per month. A shop gets its own title. A shop or a single-month book shows no
 * unconverted note.
 */
@Composable
private fun KeptChart(
    slots: List<ChartSlot>,
    series: List<SeriesMonth>,
    selected: String,
    base: String,
    isShop: Boolean,
    anyConverted: Boolean,
    isBookSingleMonth: Boolean,
    onSelect: (String) -> Unit,
    hasSnapshot: Boolean,
    onConnect: () -> Unit,
    onSetRate: (String) -> Unit,
) {
    // Every slot is formatted with the report-wide converted flag, not its own.
    val sentences = slots.map { slot -> keptChartSentence(base, anyConverted, slot) }
    // Like the profit chart, this needs at least one slot; a missing selected month falls back to
    // the first slot.
    val headline = sentences[slots.indexOfFirst { it.month == selected }.coerceAtLeast(0)]

    // No legend. The note lambda below decides which months reach the unconverted list.
    ChartCard(
        if (isShop) R.string.reports_kept_title_shop else R.string.reports_kept_title,
        headline,
        "chart-kept",
        null,
        notes = {
            // The unconverted months are passed only for a book that spans several months.
            keptChartNote(
                isShop, anyConverted, if (!isShop && !isBookSingleMonth) series else emptyList(),
                hasSnapshot, onConnect, onSetRate,
            )
        },
        plot = {
            ChartPlot(
                kind = ChartKind.KEPT,
                slots = slots,
                selectedMonth = selected,
                currency = base,
                monthLabels = fullLabels(slots),
                slotDescriptions = sentences,
                hatchMoneyOut = rememberDifferentiateWithoutColour(),
                onSelect = onSelect,
                tag = "chart-kept-plot",
            )
        },
        table = { keptChartTable(slots, base, anyConverted) },
    )
}

// Kept-amount chart pieces: header sentence, note and table.
@Composable
private fun keptChartSentence(
    currency: String,
    converted: Boolean,
    slot: ChartSlot,
): String {
    // Uses the report-wide converted flag, so every month reads as approximate once any figure in
    // the report is.
    val month = fullMonthName(slot.month)
    // A null kept amount gives the no-rate sentence for that month.
    val minor = slot.keptMinor ?: return stringResource(R.string.reports_header_no_rate, month)
    return stringResource(R.string.reports_header_kept, month, figureText(minor, currency, converted))
}

/**
 * The kept note text, an optional second-month line, then the unconverted note. An empty month
 * list makes that last part draw nothing.
 */
@Composable
private fun keptChartNote(
    shop: Boolean,
    anyApproximate: Boolean,
    unconvertedMonths: List<SeriesMonth>,
    hasSnapshot: Boolean,
    onConnect: () -> Unit,
    onSetRate: (String) -> Unit,
) {
    // Shops get their own note wording.
    Text(
        stringResource(if (shop) R.string.reports_kept_note_shop else R.string.reports_kept_note),
        color = muted,
        fontSize = 13.sp,
        lineHeight = 20.sp,
        modifier = Modifier.testTag("chart-kept-note"),
    )
    // The second-month line appears only when any figure in the report is approximate.
    if (anyApproximate) {
        // Shown only when some figure in the report was converted.
        Text(
            stringResource(R.string.reports_second_month),
            color = muted,
            fontSize = 13.sp,
            lineHeight = 20.sp,
            modifier = Modifier.testTag("chart-kept-second"),
        )
    }
    // Draws nothing for an empty list or one where no month has an error.
    UnconvertedNote(unconvertedMonths, hasSnapshot, onConnect, onSetRate)
}

/**
 * A two-column table of month and kept amount. Like the kept sentences, it applies one converted
 * flag to every row.
 */
@Composable
private fun keptChartTable(
    slots: List<ChartSlot>,
    currency: String,
    converted: Boolean,
) {
    // Table rows run in the reverse of plot order, so the last slot in slots becomes the first
    // row.
    val rows = slots.reversed().map { slot ->
        listOf(
            fullMonthName(slot.month),
            slot.keptMinor?.let { figureText(it, currency, converted) } ?: "?",
        )
    }
    // Headers follow the row order: month, then the kept amount. A missing amount shows as a
    // question mark.
    ChartTable(
        headers = listOf(
            stringResource(R.string.reports_table_month),
            stringResource(R.string.reports_table_kept),
        ),
        rows = rows,
        tag = "chart-kept-table",
    )
}
