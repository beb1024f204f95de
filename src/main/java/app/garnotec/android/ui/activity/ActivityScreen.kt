/*
 * Shows the activity of one book as date-grouped rows that can be filtered and searched, each
 * opening an entry. Entries, categories and rate state arrive as flows, and the search text and
 * the month, category and direction filters sit in saveable state. Together they feed
 * activityScreenList, which runs on a background dispatcher. The ActivityList it returns drives
 * two things: its months and category ids fill the filter menus, and its groups become the
 * scrolling body or one of two empty states. Filter callbacks write back into the saveable state,
 * which changes the producer's keys and rebuilds the list.
 */
package app.garnotec.android.ui.activity

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garnotec.android.R
import app.garnotec.android.currentLanguage
import app.garnotec.android.data.Book
import app.garnotec.android.data.BookType
import app.garnotec.android.data.Category
import app.garnotec.android.ui.Choice
import app.garnotec.android.ui.Services
import app.garnotec.android.ui.dateLabel
import app.garnotec.android.ui.deviceRegion
import app.garnotec.android.ui.effectiveRatesOf
import app.garnotec.android.ui.form.ActionChip
import app.garnotec.android.ui.home.card
import app.garnotec.android.ui.moneyText
import app.garnotec.android.ui.rememberToday
import app.garnotec.android.ui.theme.card
import app.garnotec.android.ui.theme.clay
import app.garnotec.android.ui.theme.green
import app.garnotec.android.ui.theme.hairline
import app.garnotec.android.ui.theme.ink
import app.garnotec.android.ui.theme.muted
import app.garnotec.android.ui.theme.border
import app.garnotec.core.ActivityFilter
import app.garnotec.core.ActivityStyle
import app.garnotec.core.MoneyDirection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Activity surface for one opened book: month / category / direction filters
 * plus free-text search over its entries, shown as date-grouped rows that open
 * an entry. Presentation-only state (search text, month/category/direction)
 * stays in the composition via `rememberSaveable`.
 */
@Composable
fun ActivityScreen(
    book: Book,
    services: Services,
    onBack: () -> Unit,
    onOpenEntry: (String) -> Unit,
) {
    // The flow is remembered per book id, so switching books gives a fresh collection. The initial
    // null means "not loaded yet" and is kept apart from an empty list.
    val entryList = remember(book.id) { services.entries.activity(book.id) }.collectAsState(initial = null).value
    val bookCategories = remember(book.id) { services.books.categories(book.id) }.collectAsState(initial = null).value
    // This flow is remembered without a key, so it is created once per composition and kept even
    // when the book changes.
    val state = remember { services.rates.state() }.collectAsState(initial = null).value
    val today = rememberToday()
    // The four filter values survive configuration changes through rememberSaveable. An empty
    // query or a null filter means that dimension does not narrow the list.
    var query by rememberSaveable { mutableStateOf("") }
    var month by rememberSaveable { mutableStateOf<String?>(null) }
    var categoryId by rememberSaveable { mutableStateOf<String?>(null) }
    var direction by rememberSaveable { mutableStateOf<MoneyDirection?>(null) }
    // An empty category list is passed while categories load, so labels exist from the first
    // frame. When the real categories arrive, the changed remember key rebuilds the labels.
    val labels = rememberActivityLabels(book, bookCategories ?: emptyList(), today)
    // This filter is built anew on every recomposition and serves as one of the producer's keys.
    val activityFilter =
        ActivityFilter(month = month, categoryId = categoryId, direction = direction, query = query)
    val effective = effectiveRatesOf(state)
    // Categories are ordered by their sort field, then split so that all money-out ids come before
    // all money-in ids. Example: C (out, sort 0), B (in, sort 1) and A (out, sort 2) yield [C, A,
    // B]. A category whose direction is neither raw value is left out.
    val categoryOrder =
        (bookCategories ?: emptyList())
            .sortedBy { it.sort }
            .let { cats ->
                cats.filter { it.direction == MoneyDirection.MONEY_OUT.raw }.map { it.id } +
                    cats.filter { it.direction == MoneyDirection.MONEY_IN.raw }.map { it.id }
            }
    // Internally produceState keeps its value across key changes. The previous list stays on
    // screen while a new one is computed, and a key change cancels the running producer so its
    // result is dropped.
    val list =
        produceState<ActivityList?>(null, entryList, bookCategories, effective, labels, activityFilter) {
            // Until entries, categories and rate state have all loaded, the producer assigns
            // nothing and the value stays null.
            if (entryList == null || bookCategories == null || state == null) return@produceState
            // Grouping and filtering run on Dispatchers.Default, off the main thread. Only the
            // finished list is assigned back to state.
            value = withContext(Dispatchers.Default) {
                activityScreenList(entryList, labels, activityFilter, categoryOrder, book, effective)
            }
        }.value
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.fillMaxSize().testTag("activity-screen"),
    ) {
        // The top bar is at least 56dp tall and holds a back button and the screen heading.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.heightIn(min = 56.dp).padding(horizontal = 4.dp),
        ) {
            // This 48dp box around a 24dp icon gives the back action a full-size touch target.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
                modifier = Modifier
                    .size(48.dp)
                    .testTag("activity-back")
                    .clickable(onClick = onBack, role = Role.Button),
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_back),
                    contentDescription = stringResource(R.string.common_back),
                    modifier = Modifier.size(24.dp),
                )
            }
            Text(
                stringResource(R.string.activity_title),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 26.sp,
                modifier = Modifier.padding(start = 4.dp).semantics { heading() },
            )
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 8.dp),
        ) {
            SearchField(query, onChange = { query = it })
            // Month and category options come from the computed list, so both menus are empty
            // until the first list is produced.
            FilterChips(
                labels,
                list?.months ?: emptyList(),
                list?.categoryIds ?: emptyList(),
                month,
                categoryId,
                direction,
                onMonth = { month = it },
                onCategory = { categoryId = it },
                onDirection = { direction = it },
            )
        }
        // While the list is still null, nothing is drawn below the filters.
        list?.let { loaded ->
            if (loaded.groups.isEmpty()) {
                // The "no entries at all" variant is chosen only when the book has no entries and
                // no query or filter is set. Every other empty result counts as "no results",
                // which offers a reset.
                EmptyState(
                    entryList.isNullOrEmpty() && query.isEmpty() &&
                        month == null && categoryId == null && direction == null,
                    onClearFilters = { query = ""; month = null; categoryId = null; direction = null },
                )
            } else {
                DayGroups(loaded.groups, today, onOpenEntry)
            }
        }
    }
}

/**
 * The Activity labels couple a resource-lookup copy function with the locale
 * tag and device region for dates.
 */
@Composable
fun rememberActivityLabels(book: Book, categories: List<Category>, today: String): ActivityLabels {
    // The context, language code and device region are read here because they are composition
    // locals. They also serve as remember keys below.
    val context = LocalContext.current
    val language = currentLanguage(LocalConfiguration.current).code
    val region = deviceRegion()
    // The labels are rebuilt only when one of these keys changes, such as a new category list or a
    // new day.
    return remember(context, language, region, book.type, categories, today) {
        // A dotted copy key is turned into a string resource name by swapping dots for
        // underscores, so "activity.filter" looks up activity_filter. The args are spread as
        // format arguments.
        val copy =
            { key: String, args: List<String> ->
                @Suppress("DiscouragedApi")
                val id = context.resources.getIdentifier(key.replace('.', '_'), "string", context.packageName)
                check(id != 0) { "missing string resource: $key" }
                @Suppress("SpreadOperator")
                context.getString(id, *args.toTypedArray())
            }
        val isShop = book.type == BookType.SHOP
        // The categories are indexed by id for name lookups. If two categories share an id, the
        // last one wins.
        val byId = categories.associateBy { it.id }
        ActivityLabels(copy, language, isShop, byId, today, region)
    }
}

/** Free-text search field - every keystroke recomputes the list. */
@Composable
private fun SearchField(query: String, onChange: (String) -> Unit) {
    // There is no debounce, so every change to the text replaces the query and reruns the list
    // producer.
    OutlinedTextField(
        value = query,
        onValueChange = onChange,
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors =
            OutlinedTextFieldDefaults.colors(
                focusedContainerColor = card,
                unfocusedContainerColor = card,
                focusedBorderColor = green,
                unfocusedBorderColor = border,
            ),
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("activity-search"),
        placeholder = { Text(stringResource(R.string.activity_search)) },
        leadingIcon = {
            Icon(
                painter = painterResource(R.drawable.ic_search),
                contentDescription = null,
            )
        },
        trailingIcon = {
            if (query.isNotEmpty()) {
                // The label is resolved in composition because stringResource cannot be called
                // inside the semantics block.
                val clear = stringResource(R.string.activity_search_clear)
                // The clear button appears only while there is text, and tapping it passes an
                // empty string back through onChange.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center,
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("activity-search-clear")
                        .clickable(role = Role.Button) { onChange("") }
                        .semantics { contentDescription = clear },
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_close),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = muted,
                    )
                }
            }
        },
    )
}

/**
 * Lays out the month and category menu chips and the two direction toggles, wrapping onto further
 * lines when space runs out. Each chip reports its choice through its own callback.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FilterChips(
    labels: ActivityLabels,
    months: List<String>,
    categoryIds: List<String>,
    month: String?,
    categoryId: String?,
    direction: MoneyDirection?,
    onMonth: (String?) -> Unit,
    onCategory: (String?) -> Unit,
    onDirection: (MoneyDirection?) -> Unit,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The month chip shows the chosen month's label, or the "all" text when no month is set.
        // Each menu option pairs a month key with its label.
        MenuChip(
            label = month?.let { labels.monthLabel(it) }
                ?: stringResource(R.string.activity_filter_month_all),
            isSelected = month != null,
            tag = "chip-month",
            options = months.map { it to labels.monthLabel(it) },
            allLabel = stringResource(R.string.activity_filter_month_all),
            optionTagPrefix = "month-option",
            onPick = onMonth,
        )
        // The category chip falls back to the "all" text when categoryName returns null. A menu
        // option whose category has no name shows an empty label.
        MenuChip(
            label = labels.categoryName(categoryId) ?: stringResource(R.string.activity_filter_category_all),
            isSelected = categoryId != null,
            tag = "chip-category",
            options = categoryIds.map { it to (labels.categoryName(it) ?: "") },
            allLabel = stringResource(R.string.activity_filter_category_all),
            optionTagPrefix = "category-option",
            onPick = onCategory,
        )
        // Each direction chip is a toggle. Tapping the active one clears it to null, and tapping
        // the other switches to that direction, so at most one direction is ever set.
        FilterChip(
            label = stringResource(R.string.home_in),
            isSelected = direction == MoneyDirection.MONEY_IN,
            tag = "chip-in",
            hasMenu = false,
            onClick = { onDirection(if (direction == MoneyDirection.MONEY_IN) null else MoneyDirection.MONEY_IN) },
        )
        FilterChip(
            label = stringResource(R.string.home_out),
            isSelected = direction == MoneyDirection.MONEY_OUT,
            tag = "chip-out",
            hasMenu = false,
            onClick = { onDirection(if (direction == MoneyDirection.MONEY_OUT) null else MoneyDirection.MONEY_OUT) },
        )
    }
}

/** A menu-bearing filter chip - the dropdown lists the "all" reset first. */
@Composable
private fun MenuChip(
    label: String,
    isSelected: Boolean,
    tag: String,
    options: List<Pair<String, String>>,
    allLabel: String,
    optionTagPrefix: String,
    onPick: (String?) -> Unit,
) {
    // The open flag uses plain remember, so an open menu is not restored after the activity is
    // recreated.
    var open by remember { mutableStateOf(false) }
    Box {
        FilterChip(label, isSelected, tag, hasMenu = true, onClick = { open = true })
        DropdownMenu(expanded = open, onDismissRequest = { open = false }, containerColor = card) {
            // The "all" item comes first and passes null, which clears this filter. Like every
            // item, it closes the menu after picking.
            DropdownMenuItem(
                text = { Text(allLabel) },
                onClick = { onPick(null); open = false },
                modifier = Modifier.testTag("$optionTagPrefix-$allLabel").heightIn(min = 48.dp),
            )
            // Each option passes its id, not its label, back through onPick.
            options.forEach { (id, optionLabel) ->
                DropdownMenuItem(
                    text = { Text(optionLabel) },
                    onClick = { onPick(id); open = false },
                    modifier = Modifier.testTag("$optionTagPrefix-$optionLabel").heightIn(min = 48.dp),
                )
            }
        }
    }
}

/** One filter chip - [Choice]'s selected fill/ring; menu chips carry a chevron. */
@Composable
private fun FilterChip(
    label: String,
    isSelected: Boolean,
    tag: String,
    hasMenu: Boolean,
    onClick: () -> Unit,
) {
    // Choice receives the selection state, the click handler and the test tag. The chip's label
    // row is laid out inside it.
    Choice(isSelected, onClick, tag, Modifier.heightIn(min = 48.dp), 24) {
        // Text turns white when selected, and the chevron below follows it. Unselected chips use
        // ink text with a muted chevron.
        val fg = if (isSelected) Color.White else ink
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp).align(Alignment.Center),
        ) {
            Text(
                label,
                color = fg,
                fontSize = 15.sp,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                lineHeight = 20.sp,
            )
            if (hasMenu) {
                Icon(
                    painter = painterResource(R.drawable.ic_chevron_down),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (isSelected) fg else muted,
                )
            }
        }
    }
}

/** The flattened date groups, scrolled as one list (each group's rows grouped in a card). */
@Composable
private fun DayGroups(groups: List<ActivityDayGroup>, today: String, onOpenEntry: (String) -> Unit) {
    // Per-row test-tag numbering continues across groups, so flatten the indices once.
    val offsets = groups.runningFold(0) { acc, g -> acc + g.rows.size }
    // The language and region are read once here and passed to dateLabel for every group header.
    val language = currentLanguage(LocalConfiguration.current).code
    val region = deviceRegion()
    val todayLabel = stringResource(R.string.entry_date_today)
    val yesterdayLabel = stringResource(R.string.home_date_yesterday)
    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
        modifier = Modifier.fillMaxSize(),
    ) {
        // LazyColumn needs unique keys, so each group's day must be distinct within the list.
        items(count = groups.size, key = { groups[it].day }) { groupIndex ->
            val group = groups[groupIndex]
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // dateLabel receives today's date and the localized today and yesterday words, so
                // it can pick a relative label.
                Text(
                    dateLabel(group.day, today, language, region, todayLabel, yesterdayLabel),
                    color = muted,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp,
                    modifier = Modifier.testTag("activity-day-${group.day}").semantics { heading() },
                )
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth().card(16.dp)) {
                    group.rows.forEachIndexed { index, row ->
                        if (index > 0) HorizontalDivider(color = hairline)
                        // Rows get a global number from the precomputed offsets. With group sizes
                        // [2, 3] the offsets are [0, 2, 5], so the second group's rows are
                        // numbered 2, 3 and 4.
                        ActivityRowView(row, offsets[groupIndex] + index, onOpenEntry)
                    }
                }
            }
        }
    }
}

/**
 * Draws one activity row: title and optional subtitle on the left, a colored arrow with the amount
 * on the right. Tapping the row opens its entry by id.
 */
@Composable
private fun ActivityRowView(row: ActivityListRow, number: Int, onOpenEntry: (String) -> Unit) {
    // The style fixes color and arrow together: money in is green with a down arrow, money out is
    // clay with an up arrow, and neutral is ink with a swap icon.
    val tone =
        when (row.style) {
            ActivityStyle.MONEY_IN -> green
            ActivityStyle.MONEY_OUT -> clay
            ActivityStyle.NEUTRAL -> ink
        }
    val arrow =
        when (row.style) {
            ActivityStyle.MONEY_IN -> R.drawable.ic_arrow_down
            ActivityStyle.MONEY_OUT -> R.drawable.ic_arrow_up
            ActivityStyle.NEUTRAL -> R.drawable.ic_swap
        }
    // The hint is given as the click label, so accessibility services announce what tapping the
    // row does.
    val hint = stringResource(R.string.activity_row_hint)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .testTag("activity-row-$number")
                .clickable(onClick = { onOpenEntry(row.id) }, role = Role.Button, onClickLabel = hint)
                .padding(horizontal = 14.dp, vertical = 6.dp),
    ) {
        // Title and optional subtitle on the left; the amount column on the right.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
            Text(row.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
            if (row.subtitle.isNotEmpty()) {
                Text(row.subtitle, color = muted, fontSize = 13.sp, lineHeight = 20.sp)
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Icon(
                    painter = painterResource(arrow),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = tone,
                )
                // The third argument tells moneyText whether the row is directional; it is false
                // only for neutral rows.
                Text(
                    moneyText(row.signedMinor, row.currency, row.style != ActivityStyle.NEUTRAL),
                    color = tone,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 24.sp,
                )
            }
            // A second, muted amount line appears only when baseAmountText is not null.
            row.baseAmountText?.let { baseValue ->
                Text(baseValue, color = muted, fontSize = 13.sp, lineHeight = 20.sp)
            }
        }
    }
}

/** Two empty states: the book has no entries at all vs the filters hide them. */
@Composable
private fun EmptyState(hasNoEntriesAtAll: Boolean, onClearFilters: () -> Unit) {
    // The test tag names whichever variant is shown, so tests can tell an empty book from
    // filtered-out results.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp, vertical = 40.dp)
                .testTag(if (hasNoEntriesAtAll) "activity-empty" else "activity-no-results"),
    ) {
        Text(
            stringResource(if (hasNoEntriesAtAll) R.string.home_latest_empty else R.string.activity_no_results),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 24.sp,
            textAlign = TextAlign.Center,
        )
        Text(
            stringResource(if (hasNoEntriesAtAll) R.string.activity_empty_detail else R.string.activity_no_results_detail),
            color = muted,
            fontSize = 15.sp,
            lineHeight = 22.sp,
            textAlign = TextAlign.Center,
        )
        // Only the "no results" variant offers the clear-filters chip, because an empty book has
        // nothing to reveal by clearing filters.
        if (!hasNoEntriesAtAll) {
            Spacer(Modifier.size(8.dp))
            ActionChip(
                label = stringResource(R.string.activity_filter_clear),
                tag = "activity-clear-filters",
                onClick = onClearFilters,
            )
        }
    }
}
