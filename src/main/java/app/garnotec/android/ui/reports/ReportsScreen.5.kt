package app.garnotec.android.ui.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garnotec.android.R
import app.garnotec.android.data.RatesState
import app.garnotec.android.ui.figureText
import app.garnotec.android.ui.percentText
import app.garnotec.android.ui.home.NoteLine
import app.garnotec.android.ui.home.TotalCardState
import app.garnotec.android.ui.home.totalCardState
import app.garnotec.android.ui.theme.clay
import app.garnotec.android.ui.theme.deepGreen
import app.garnotec.android.ui.theme.green
import app.garnotec.android.ui.theme.muted
import app.garnotec.core.CurrencyBalance
import app.garnotec.core.MonthSummary
import app.garnotec.core.NoComparison
import app.garnotec.core.Same
import app.garnotec.core.SpentLess
import app.garnotec.core.SpentMore
import java.time.LocalDate
import java.time.ZoneId

@Composable
private fun ProgressLine(
    summary: MonthSummary,
    mainCurrency: String,
    isCurrent: Boolean,
) {
    // Copying into a local lets the `when` branches smart-cast and read `percent`.
    val progress = summary.spendingProgress
    val headline = when (progress) {
        // NoComparison returns before any UI is emitted, so the whole line is hidden rather than
        // shown with empty text.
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
    val outText = figureText(summary.current.outMinor, mainCurrency, summary.current.outConverted)
    // Without a previous month, its spending counts as zero.
    val previousOutText = figureText(
        summary.previous?.outMinor ?: 0L,
        mainCurrency,
        summary.previous?.outConverted ?: false,
    )
    // The spread arrays must match each string's placeholders. The current-month text takes the
    // day of the month first, then this month's and last month's spending. The past-month text
    // takes only the two amounts.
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
    Row(
        modifier = Modifier.padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon has no content description because the headline already states the trend in
        // words.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = tint,
        )
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = headline,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                color = deepGreen,
                lineHeight = 22.sp,
                modifier = Modifier.testTag("report-progress"),
            )
            Text(text = detail, fontSize = 13.sp, lineHeight = 20.sp)
        }
    }
}

@Composable
private fun RateNoteFor(base: String, held: List<CurrencyBalance>, rateState: RatesState, today: String) {
    // `today` must be an ISO date such as "2024-03-15", or `LocalDate.parse` throws.
    val state = totalCardState(
        base,
        held,
        rateState,
        ZoneId.systemDefault(),
        LocalDate.parse(today),
    )
    // The note appears only when a total could be built. Every other state draws nothing.
    if (state is TotalCardState.Total) {
        NoteLine(state.note, base, today)
    }
}
