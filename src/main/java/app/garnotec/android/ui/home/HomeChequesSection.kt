/*
 * Renders the Home screen's Cheques block: a header row with the section title and a tappable
 * see-all control, then a card with one row per cheque. HomeChequesSection walks the list in
 * order, looks up each cheque's person name in nameById and passes it, with today, to
 * HomeChequeRow. HomeChequeRow works out the direction, the overdue state, the status text and a
 * signed amount. Taps go back out through onOpenCheque with the tapped record, or through
 * onSeeAll; neither composable keeps state of its own.
 */
package app.garnotec.android.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garnotec.android.R
import app.garnotec.android.data.ChequeRecord
import app.garnotec.android.ui.MoneyText
import app.garnotec.android.ui.cheques.distanceLabel
import app.garnotec.android.ui.plainDay
import app.garnotec.android.ui.theme.clay
import app.garnotec.android.ui.theme.green
import app.garnotec.android.ui.theme.hairline
import app.garnotec.android.ui.theme.muted

/**
 * The Cheques section on Home: a header with a "see all" link to the
 * full Cheques list, and a card listing the given cheques.
 */
@Composable
fun HomeChequesSection(
    cheques: List<ChequeRecord>,
    nameById: Map<String, String>,
    today: String,
    onOpenCheque: (ChequeRecord) -> Unit,
    onSeeAll: () -> Unit,
) {
    Column(modifier = Modifier.testTag("home-cheques")) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.cheques_title),
                color = muted,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
            // The 48 dp minimum height gives the see-all control a full-size touch target, even
            // though its text is smaller.
            Row(
                modifier = Modifier
                    .testTag("home-cheques-see-all")
                    .heightIn(min = 48.dp)
                    .clickable(role = Role.Button, onClick = onSeeAll),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.cheques_see_all),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The null description marks the chevron as decorative; the adjacent text already
                // labels the control.
                Icon(
                    painter = painterResource(R.drawable.ic_chevron_down),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
        // An empty list leaves the card empty. A divider goes only before rows after the first, so
        // n cheques get n-1 dividers.
        Column(modifier = Modifier.fillMaxWidth().card(radius = 16.dp)) {
            cheques.forEachIndexed { index, record ->
                if (index > 0) HorizontalDivider(color = hairline)
                HomeChequeRow(
                    record = record,
                    name = nameById[record.personId] ?: "",
                    today = today,
                    onClick = { onOpenCheque(record) },
                )
            }
        }
    }
}

@Composable
private fun HomeChequeRow(
    record: ChequeRecord,
    name: String,
    today: String,
    onClick: () -> Unit,
) {
    // Any direction other than "received" is treated as outgoing.
    val received = record.direction == "received"
    // dueOn and today are compared as plain strings, so the result follows their lexical order. A
    // cheque due on today's exact string is not overdue.
    val overdue = record.dueOn < today
    val status = if (overdue) {
        stringResource(R.string.cheques_status_overdue)
    } else {
        // When distanceLabel returns null, status is empty, and the second line then shows the day
        // followed by the separator alone.
        distanceLabel(record.dueOn, today) ?: ""
    }
    // Received amounts stay positive and outgoing ones are negated. For example, an outgoing
    // amountMinor of 1500 becomes -1500 and is drawn signed in clay.
    val signedMinor = if (received) record.amountMinor else -record.amountMinor
    // Putting clickable before padding makes the whole padded row tappable. mergeDescendants makes
    // accessibility services read the row's texts as one element.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .testTag("home-cheque-${record.id}")
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = true) {}
            .padding(horizontal = 14.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            val label = stringResource(
                if (received) R.string.cheques_home_from else R.string.cheques_home_to,
                name,
            )
            Text(
                text = label,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = "${plainDay(record.dueOn, today)} · $status",
                color = if (overdue) clay else muted,
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
        }
        MoneyText(
            minor = signedMinor,
            currency = record.currency,
            signed = true,
            color = if (received) green else clay,
        )
    }
}
