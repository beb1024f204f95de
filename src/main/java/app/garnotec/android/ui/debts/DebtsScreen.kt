/*
 * Draws the debts tab from four flows: person debts, people, cheques and the rate state.
 * personBlocks splits each person's debts into per-currency blocks. Positive blocks go to the
 * owed-to-me section, negative ones to the I-owe section, and people with no blocks go to the
 * settled list. debtSection adds a heading with a base-currency total and one PersonDebtRow per
 * person, and the rows of a section are drawn as one rounded card. DetailLine turns a block's
 * detail parts into text and is also used by the person page's balance card.
 */
package app.garnotec.android.ui.debts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garnotec.android.R
import app.garnotec.android.data.Book
import app.garnotec.android.data.ChequeRecord
import app.garnotec.android.data.Person
import app.garnotec.android.ui.MoneyText
import app.garnotec.android.ui.Services
import app.garnotec.android.ui.effectiveRatesOf
import app.garnotec.android.ui.form.PrimaryButton
import app.garnotec.android.ui.plainDay
import app.garnotec.android.ui.rememberToday
import app.garnotec.android.ui.theme.clay
import app.garnotec.android.ui.theme.green
import app.garnotec.android.ui.theme.hairline
import app.garnotec.android.ui.theme.muted
import app.garnotec.core.PersonDebt
import kotlin.math.abs

/**
 * Debts tab: who owes me and whom I owe, each section with its total in the base currency, then
 * the settled people; a row opens the person's page.
 */
@Composable
fun DebtsScreen(
    book: Book,
    services: Services,
    onOpenPerson: (String) -> Unit,
    onAddDebt: () -> Unit,
    scrollsToOwing: Boolean,
) {
    // Each flow is remembered per book id, so switching books starts fresh collections. Each value
    // is null until its first emission.
    val debts by remember(book.id) { services.debts.personDebts(book.id) }.collectAsState(initial = null)
    val people by remember(book.id) { services.people.people(book.id) }.collectAsState(initial = null)
    val cheques by remember(book.id) { services.cheques.cheques(book.id) }.collectAsState(initial = null)
    // The rate flow is remembered once for the composition. Its state may still be null when the
    // list draws.
    val rateState by remember { services.rates.state() }.collectAsState(initial = null)
    val today = rememberToday()
    // The list state is kept here so that the effect below can scroll it.
    val listState = rememberLazyListState()

    // Nothing is drawn until debts, people and cheques have emitted once.
    val all = debts ?: return
    val personList = people ?: return
    // Only waiting cheques reach the rows, where they feed the detail lines.
    val waiting = (cheques ?: return).filter { it.status == "waiting" }
    // The rates map is passed to each section total.
    val rates = effectiveRatesOf(rateState)
    val base = book.baseCurrency
    // One person with balances both ways sits in both sections, each with its own blocks.
    val blocks = personList.map { it to personBlocks(all, it.id, base) }
    // netMinor > 0 means the person owes me. For example, blocks of +500 in one currency and -200
    // in another put the person in both sections.
    val owedToMe = blocks.map { (p, b) -> p to b.filter { it.netMinor > 0 } }.filter { it.second.isNotEmpty() }
    val iOwe = blocks.map { (p, b) -> p to b.filter { it.netMinor < 0 } }.filter { it.second.isNotEmpty() }
    // A person is settled only when personBlocks returns no block at all for them.
    val settled = blocks.filter { it.second.isEmpty() }.map { it.first }
    // The I-owe heading comes after the owed-to-me heading and its rows.
    val owingAt = if (owedToMe.isEmpty()) 0 else owedToMe.size + 1

    // Re-runs when the flag or the position changes. For example, with 3 people owed to me, the
    // owed heading is item 0, its rows are items 1 to 3, and the I-owe heading is item 4. With no
    // such rows the target is 0.
    LaunchedEffect(scrollsToOwing, owingAt) {
        if (scrollsToOwing && iOwe.isNotEmpty()) listState.scrollToItem(owingAt)
    }

    Column(Modifier.fillMaxSize().testTag("debts-screen"), Arrangement.Top, Alignment.Start) {
        TabTitle(stringResource(R.string.debts_title))
        // weight(1f) lets the list fill the space above the add button.
        LazyColumn(
            modifier = Modifier.weight(1f),
            state = listState,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
        ) {
            // debtSection emits nothing for a section without rows, so both calls are made
            // unconditionally.
            debtSection(R.string.debts_owed_to_me, "debts-owed-to-me", owedToMe, base, rates, waiting, today, onOpenPerson)
            debtSection(R.string.debts_i_owe, "debts-i-owe", iOwe, base, rates, waiting, today, onOpenPerson)
            // The empty message appears only when neither section has a row, even if settled
            // people follow.
            if (owedToMe.isEmpty() && iOwe.isEmpty()) {
                item(key = "empty") { Empty() }
            }
            if (settled.isNotEmpty()) {
                // The settled heading passes a null total, so no amount shows beside it.
                item(key = "settled") { SectionHeading(stringResource(R.string.debts_settled_people), "debts-settled", null, base) }
                // Settled rows get no blocks, so they show only the name. Their indexes run over
                // the settled list alone, which rounds its own card.
                itemsIndexed(settled, key = { _, p -> "settled-${p.id}" }) { index, p ->
                    PersonDebtRow(p, emptyList(), waiting, today, index, settled.size) { onOpenPerson(p.id) }
                }
            }
        }
        // The add action stays reachable below the list.
        Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
            // Always enabled.
            PrimaryButton(stringResource(R.string.debts_add), true, "debts-add", onAddDebt)
        }
    }
}

/** A section's heading with its total, then its people; nothing when it has no one. */
private fun LazyListScope.debtSection(
    title: Int,
    tag: String,
    rows: List<Pair<Person, List<PersonDebt>>>,
    base: String,
    rates: Map<String, String>,
    waiting: List<ChequeRecord>,
    today: String,
    onOpenPerson: (String) -> Unit,
) {
    if (rows.isEmpty()) return
    // Hidden when a rate is missing, rather than a total that mixes currencies.
    val total = sectionTotal(rows.flatMap { it.second }, base, rates)
    // The tag doubles as the heading's key, and row keys are prefixed with it. A person in both
    // sections therefore gets distinct keys, such as "debts-owed-to-me-p1" and "debts-i-owe-p1".
    item(key = tag) { SectionHeading(stringResource(title), tag, total, base) }
    itemsIndexed(rows, key = { _, row -> "$tag-${row.first.id}" }) { index, (person, blocks) ->
        PersonDebtRow(person, blocks, waiting, today, index, rows.size) { onOpenPerson(person.id) }
    }
}

@Composable
private fun SectionHeading(title: String, tag: String, total: SectionTotal?, base: String) {
    // The title takes the free width. The total, when present, sits at the end of the row and
    // carries sectionTotal's approximate flag.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 8.dp).testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Marked as a heading for accessibility services.
        Text(
            title,
            modifier = Modifier.weight(1f).semantics { heading() },
            color = muted,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 20.sp,
        )
        total?.let {
            MoneyText(
                it.minor,
                base,
                Modifier.testTag("$tag-total"),
                isApproximate = it.isApproximate,
                fontSize = 15.sp,
                lineHeight = 22.sp,
            )
        }
    }
}

/**
 * One person in a section: the name with each block's detail line, and the amounts. The rows of
 * a section form one card, so the first rounds its top and the last its bottom.
 */
@Composable
private fun PersonDebtRow(
    person: Person,
    blocks: List<PersonDebt>,
    waiting: List<ChequeRecord>,
    today: String,
    index: Int,
    size: Int,
    onClick: () -> Unit,
) {
    // Only the first row rounds its top and only the last rounds its bottom. A lone row (index 0,
    // size 1) rounds both.
    val top = if (index == 0) 16.dp else 0.dp
    val bottom = if (index == size - 1) 16.dp else 0.dp
    Column(
        Modifier
            .fillMaxWidth()
            .background(app.garnotec.android.ui.theme.card, RoundedCornerShape(top, top, bottom, bottom)),
    ) {
        // Every row after the first draws a hairline above itself.
        if (index > 0) HorizontalDivider(color = hairline)
        // clickable comes before padding, so the whole row, padding included, is the touch target,
        // at least 56dp tall.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .testTag("debts-row-${person.name}")
                .clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), Arrangement.spacedBy(2.dp), Alignment.Start) {
                Text(person.name, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp, maxLines = 1)
                // Each block adds its own detail line, so the name column and the amount column
                // list blocks in the same order.
                blocks.forEach { DetailLine(rowDetail(it, waiting, today), today) }
            }
            Column(horizontalAlignment = Alignment.End) {
                blocks.forEach {
                    MoneyText(abs(it.netMinor), it.currency, color = if (it.netMinor > 0) green else clay)
                }
            }
        }
    }
}

/** A debt's detail parts in one line, in clay when it is overdue. */
@Composable
internal fun DetailLine(parts: List<DetailPart>, today: String) {
    // Each part maps to its own string, with days shown relative to today through plainDay. NoDue
    // takes no argument.
    val texts = parts.map { part ->
        when (part) {
            is DetailPart.Since -> stringResource(R.string.debts_row_since, plainDay(part.day, today))
            is DetailPart.Due -> stringResource(R.string.debts_row_due, plainDay(part.dueOn, today))
            is DetailPart.Overdue -> stringResource(R.string.debts_row_overdue, plainDay(part.dueOn, today))
            is DetailPart.OneCheque -> stringResource(R.string.debts_row_cheque, plainDay(part.dueOn, today))
            is DetailPart.SeveralCheques ->
                stringResource(R.string.debts_row_cheques, part.count, plainDay(part.nextDue, today))
            DetailPart.NoDue -> stringResource(R.string.debts_row_no_due)
        }
    }
    // The texts are joined with a middle dot. A single overdue part turns the whole line clay.
    Text(
        texts.joinToString(" · "),
        color = if (parts.any { it is DetailPart.Overdue }) clay else muted,
        fontSize = 13.sp,
        lineHeight = 20.sp,
    )
}

@Composable
private fun Empty() {
    // Shown in place of both sections when nobody has an open balance.
    Column(
        Modifier.padding(vertical = 24.dp).testTag("debts-empty"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.debts_empty), fontSize = 18.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp)
        Text(stringResource(R.string.debts_empty_detail), color = muted, fontSize = 15.sp, lineHeight = 22.sp)
    }
}

/** The title at the top of a tab. */
@Composable
fun TabTitle(text: String) {
    // Marked as a heading, with the same padding on every tab.
    Text(
        text,
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .padding(top = 16.dp, bottom = 8.dp)
            .testTag("tab-title")
            .semantics { heading() },
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 32.sp,
    )
}
