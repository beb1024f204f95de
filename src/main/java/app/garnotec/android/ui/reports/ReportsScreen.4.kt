package app.garnotec.android.ui.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garnotec.android.R
import app.garnotec.android.ui.RateGapButton
import app.garnotec.android.ui.figureText
import app.garnotec.android.ui.missingCurrency
import app.garnotec.android.ui.home.card
import app.garnotec.android.ui.theme.clay
import app.garnotec.android.ui.theme.green
import app.garnotec.android.ui.theme.hairline
import app.garnotec.core.MonthSummaryFailed
import app.garnotec.core.MonthSummaryReady
import app.garnotec.core.MonthSummaryResult
import kotlin.math.abs

/**
 * One month's card, showing money in, money out, the net kept or overspent, then progress. A
 * failed summary shows only the button for the missing rate.
 */
@Composable
private fun MonthCard(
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
            RateGapButton(missingCurrency(result.error), hasSnapshot, onConnect, onSetRate)
            // Returning early leaves out the in/out rows, the net line and the progress line, so a
            // failed month shows only the rate gap.
            return
        }
        // Safe only because a failed result returned above; any other result type besides Ready
        // would throw here.
        val summary = (result as MonthSummaryReady).summary
        val totals = summary.current
        InOutRow(
            R.string.home_in,
            R.drawable.ic_arrow_down,
            green,
            "report-in",
            figureText(totals.inMinor, base, totals.inConverted),
        )
        InOutRow(
            R.string.home_out,
            R.drawable.ic_arrow_up,
            clay,
            "report-out",
            figureText(totals.outMinor, base, totals.outConverted),
        )
        HorizontalDivider(color = hairline)
        // Equal totals count as kept, not overspent.
        val overspent = totals.outMinor > totals.inMinor
        // The sign lives in the label, so the figure is the absolute gap: in 500 and out 800 give
        // "overspent" with 300, while in 800 and out 500 give "kept" with 300.
        val net = abs(totals.inMinor - totals.outMinor)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(
                    if (overspent) R.string.reports_overspent else R.string.reports_kept
                ),
                modifier = Modifier.weight(1f),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 24.sp,
            )
            Text(
                text = figureText(net, base, totals.profitConverted),
                modifier = Modifier.testTag("report-kept"),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 26.sp,
                maxLines = 1,
            )
        }
        ProgressLine(summary, base, isCurrentMonth)
    }
}

/**
 * The test tag goes on the amount text so tests can read the figure alone.
 */
@Composable
private fun InOutRow(label: Int, arrow: Int, color: Color, tag: String, amount: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label next to it already names the row.
        Icon(
            painter = painterResource(arrow),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = color,
        )
        Text(
            stringResource(label),
            modifier = Modifier.weight(1f),
            color = color,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 24.sp,
        )
        // The label takes the leftover width, so the amount stays on one line at its full size.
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
