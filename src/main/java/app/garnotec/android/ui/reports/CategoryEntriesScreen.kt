/*
 * Shows the entries of one spend category for one month, with a header holding a back button, the
 * category name and a month subtitle with the category's total. It collects four flows: ledger
 * entries, categories and notes for the book, plus the shared live rates. Nothing is drawn until
 * all four have emitted. The reversed ledger goes to categoryEntries for the ids of the listed
 * entries and to categoryBreakdown for the total. Each id is then looked up and drawn by EntryRow,
 * which shows the category's own line amount and, for foreign currencies, a base-currency figure.
 */
package app.garnotec.android.ui.reports

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garnotec.android.R
import app.garnotec.android.currentLanguage
import app.garnotec.android.data.Book
import app.garnotec.android.ui.Services
import app.garnotec.android.ui.amountInBase
import app.garnotec.android.ui.categoryName
import app.garnotec.android.ui.dayLabel
import app.garnotec.android.ui.deviceRegion
import app.garnotec.android.ui.effectiveRatesOf
import app.garnotec.android.ui.figureText
import app.garnotec.android.ui.home.card
import app.garnotec.android.ui.monthNameOf
import app.garnotec.android.ui.moneyText
import app.garnotec.android.ui.rememberToday
import app.garnotec.android.ui.theme.clay
import app.garnotec.android.ui.theme.hairline
import app.garnotec.android.ui.theme.muted
import app.garnotec.core.CategoryBreakdownReady
import app.garnotec.core.categoryBreakdown
import app.garnotec.core.categoryEntries

/**
 * The per-category entries drill-in: lists the movements of one category
 * for the month. Observes the ledger, the categories, the notes and the
 * live rates itself.
 */
@Composable
fun CategoryEntriesScreen(
    book: Book,
    services: Services,
    route: CategoryRoute,
    onBack: () -> Unit,
) {
    // The flow is remembered per book.id, so recomposition keeps one subscription and only a book
    // change starts a new one; the initial null means not loaded yet.
    val entries by remember(book.id) { services.entries.ledgerEntries(book.id) }
        .collectAsState(initial = null)
    val categories by remember(book.id) { services.books.categories(book.id) }
        .collectAsState(initial = null)
    val notes by remember(book.id) { services.entries.entryNotes(book.id) }
        .collectAsState(initial = null)
    // Remembered without a key: the rates flow does not depend on the book.
    val liveRates by remember { services.rates.state() }.collectAsState(initial = null)
    val today = rememberToday()
    // If any of the four values is still null, the composable returns here and the screen stays
    // blank until every flow has emitted.
    val all = entries ?: return
    val cats = categories ?: return
    val notesMap = notes ?: return
    val rates = liveRates ?: return

    // asReversed is a reversed view over the list, not a copy; the same order feeds
    // categoryEntries, categoryBreakdown and the id lookup.
    val ledger = all.asReversed()
    val conversion = effectiveRatesOf(rates)
    val baseCode = book.baseCurrency
    // This is null when no category has the route's id; categoryName then receives null.
    val category = cats.firstOrNull { it.id == route.categoryId }
    val categoryName = categoryName(category)
    // If two entries shared an id, the later one in the reversed list would win.
    val byId = ledger.associateBy { it.id }
    // The key is entries rather than ledger because ledger is rebuilt on every recomposition but
    // derives only from entries. The result is a list of entry ids, used below as keys into byId
    // and notesMap.
    val rows = remember(entries, route, today) {
        categoryEntries(ledger, route.month, route.categoryId, today)
    }
    // The month's breakdown over the spend categories; its row for this
    // category gives the subtitle's total.
    val breakdown = remember(entries, cats, conversion, baseCode, route, today) {
        // Only money_out categories, ordered by their sort field, form the default order passed to
        // the breakdown.
        val moneyOutCategoryIds = cats.filter { it.direction == "money_out" }
            .sortedBy { it.sort }.map { it.id }
        // Any view other than CategoryBreakdownReady leaves breakdown null, and the subtitle then
        // has no total.
        val view = categoryBreakdown(
            ledger, baseCode, conversion, route.month, today,
            defaultOrder = moneyOutCategoryIds,
        )
        (view as? CategoryBreakdownReady)?.breakdown
    }
    // This is null when there is no breakdown or when this category has no row in it.
    val row = breakdown?.rows?.firstOrNull { it.category == route.categoryId }
    val language = currentLanguage(LocalConfiguration.current)
    // The subtitle is the month name, a space, the year and, when a breakdown row exists, " · "
    // plus the total. route.month is a year-hyphen-month string: appending "-01" makes the first
    // day of that month for monthNameOf, and take(4) gives the year.
    val subtitle = buildString {
        append(
            monthNameOf(
                route.month + "-01", language.code, deviceRegion(),
            )
        )
        append(" ")
        append(route.month.take(4))
        if (row != null) {
            append(" · ")
            // row is non-null only when breakdown is non-null, so the assertion holds here.
            append(figureText(row.amountMinor, baseCode, breakdown!!.isConverted))
        }
    }

    Column(modifier = Modifier.fillMaxSize().testTag("category-entries")) {
        Row(
            modifier = Modifier
                .heightIn(min = 56.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon button's own 48dp touch target.
            Row(
                modifier = Modifier
                    .size(48.dp)
                    .testTag("category-back")
                    .clickable(role = Role.Button, onClick = onBack),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_back),
                    contentDescription = stringResource(R.string.common_back),
                    modifier = Modifier.size(24.dp),
                )
            }
            // The screen title is the category name.
            Column(modifier = Modifier.padding(start = 4.dp)) {
                Text(
                    text = categoryName,
                    fontSize = 18.sp,
                    lineHeight = 26.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.testTag("category-title"),
                )
                Text(
                    text = subtitle,
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                    color = muted,
                    modifier = Modifier.testTag("category-subtitle"),
                )
            }
        }
        // weight(1f) gives the list all height left below the header, and only this part scrolls.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 4.dp),
        ) {
            Column(modifier = Modifier.fillMaxWidth().card(16.dp)) {
                // An id with no entry in byId is skipped, but its index is still used up.
                rows.forEachIndexed { index, id ->
                    val entry = byId[id] ?: return@forEachIndexed
                    // Every listed entry must have a line on the account "expense:<categoryId>";
                    // first throws if none matches. Only that line's amount and currency are
                    // shown, not other lines of the entry.
                    val line = entry.lines.first { it.account == "expense:${route.categoryId}" }
                    // A divider goes above every row except index 0.
                    if (index > 0) HorizontalDivider(color = hairline)
                    EntryRow(
                        index = index,
                        day = dayLabel(entry.occurredOn, today),
                        note = notesMap[id],
                        categoryName = categoryName,
                        minor = line.minor,
                        currency = line.currency,
                        base = baseCode,
                        rates = conversion,
                    )
                }
            }
        }
    }
}

/**
 * Draws one entry as a row: the note or category name with the day label on the left, and the
 * spend amount on the right. When the currency differs from base, a base-currency figure is added
 * below the amount.
 */
@Composable
private fun EntryRow(
    index: Int,
    day: String,
    note: String?,
    categoryName: String,
    minor: Long,
    currency: String,
    base: String,
    rates: Map<String, String>,
) {
    // Same-currency lines skip conversion; a null here hides the second figure.
    val converted = if (currency == base) null
    else amountInBase(minor, currency, base, rates)
    // mergeDescendants makes accessibility services read the note, day and amounts as one item.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .testTag("category-entry-$index")
            .semantics(mergeDescendants = true) { },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // An entry without a note shows the category name instead.
            Text(
                text = note ?: categoryName,
                fontSize = 15.sp,
                lineHeight = 22.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = day,
                fontSize = 13.sp,
                lineHeight = 20.sp,
                color = muted,
            )
        }
        // Always the spend direction: money out, in the clay figure tone.
        Column(horizontalAlignment = Alignment.End) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The arrow is decorative; the signed amount beside it carries the meaning.
                Icon(
                    painter = painterResource(R.drawable.ic_arrow_up),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = clay,
                )
                // The amount is negated and signed, so a stored 1250 minor units is passed as
                // -1250.
                Text(
                    text = moneyText(-minor, currency, signed = true),
                    fontSize = 16.sp,
                    lineHeight = 24.sp,
                    fontWeight = FontWeight.Bold,
                    color = clay,
                )
            }
            // Shown only for foreign-currency lines, marked as converted through the true
            // argument.
            if (converted != null) {
                Text(
                    text = figureText(converted, base, true),
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                    color = muted,
                )
            }
        }
    }
}
