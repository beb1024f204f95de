package app.garnotec.android.ui.reports

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garnotec.android.R
import app.garnotec.android.ui.home.card
import app.garnotec.android.ui.theme.green
import app.garnotec.core.CategoryRow

/** Click handler of a category row: passes the row's category on. */
private fun categorySectionRowClick(onCategory: (String) -> Unit, row: CategoryRow) =
    onCategory(row.category)

@Composable
private fun fullLabels(slots: List<ChartSlot>): List<String> {
    // Full month names, with the year appended where the slot list calls for it.
    val months = slots.map { slot -> slot.month }
    return slots.mapIndexed { index, slot ->
        val name = fullMonthName(slot.month)
        // The first four characters of the month string are used as the year.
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
    // Plain remember keeps the toggle across recompositions but resets to the plot when this card
    // leaves composition or the activity is recreated.
    var expanded by remember { mutableStateOf(false) }
    // Resolved here because the semantics block is not composable and cannot call stringResource.
    val heading = stringResource(headingRes)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SectionHeading(headingRes)
        Column(
            Modifier
                .fillMaxWidth()
                .card(16.dp)
                .padding(14.dp)
                .testTag(tag)
                // Read as "<heading>. <header>".
                .semantics {
                    contentDescription = "$heading. $header"
                },
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                header,
                modifier = Modifier.testTag("$tag-header"),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp,
            )
            // A null legend places no child, so no extra 10dp gap appears.
            legend?.invoke()
            // The minimum height keeps the tap target at least 44dp tall even when the label is
            // shorter.
            Box(
                Modifier
                    .align(Alignment.End)
                    .testTag("$tag-toggle")
                    .heightIn(min = 44.dp)
                    .clickable(role = Role.Button) { expanded = !expanded },
                contentAlignment = Alignment.Center,
            ) {
                // The label names what the next tap does.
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
            // Only one of table and plot is composed at a time, and the plot shows first because
            // expanded starts false.
            if (expanded) table() else plot()
            notes()
        }
    }
}
