package app.garnotec.android.ui.reports

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garnotec.android.R
import app.garnotec.android.data.Category
import app.garnotec.android.ui.RateGapButton
import app.garnotec.android.ui.figureText
import app.garnotec.android.ui.missingCurrency
import app.garnotec.android.ui.categoryName
import app.garnotec.android.ui.tagName
import app.garnotec.android.ui.percentText
import app.garnotec.android.ui.home.card
import app.garnotec.android.ui.theme.clay
import app.garnotec.android.ui.theme.muted
import app.garnotec.core.CategoryBreakdownFailed
import app.garnotec.core.CategoryBreakdownReady
import app.garnotec.core.CategoryBreakdownResult

/**
 * Renders the by-category card: a rate-gap prompt when the breakdown failed, otherwise one
 * tappable row per category with its amount, share and a bar.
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
    Column(
        Modifier
            .fillMaxWidth()
            .card(16.dp)
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .testTag("category-section"),
    ) {
        when (result) {
            is CategoryBreakdownFailed -> RateGapButton(
                missingCurrency(result.error),
                hasSnapshot,
                onConnect,
                onSetRate,
            )

            else -> {
                // Any result other than CategoryBreakdownFailed is cast to Ready, so a new result
                // subtype would throw a ClassCastException here.
                val breakdown = (result as CategoryBreakdownReady).breakdown
                // Besides showing the empty message, this branch keeps maxOf below from running on
                // an empty list, which would throw.
                if (breakdown.rows.isEmpty()) {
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
                    // Bars are scaled against the largest row, not the total, so the biggest
                    // category always gets the longest bar.
                    val biggest = breakdown.rows.maxOf { it.amountMinor }
                    breakdown.rows.forEach { row ->
                        val category = categoryById[row.category]
                        // The lookup can return null when the id is not in categoryById, so the
                        // name is built from a nullable category.
                        val name = categoryName(category)
                        val figure = figureText(row.amountMinor, base, breakdown.isConverted)
                        val shareText = categoryShareText(row.amountMinor, row.sharePercent)
                        // This one flag drives both the accessibility text and whether the bar is
                        // drawn.
                        val taken = shareText == CategoryShareText.TAKEN_BACK
                        val share = when (shareText) {
                            CategoryShareText.TAKEN_BACK -> stringResource(R.string.reports_category_back)
                            CategoryShareText.TINY -> stringResource(R.string.reports_share_tiny)
                            CategoryShareText.PERCENT -> percentText(row.sharePercent)
                        }
                        // Taken-back rows skip the reports_category_a11y template and join name,
                        // figure and share directly.
                        val rowA11y = if (taken) {
                            "$name: $figure, $share"
                        } else {
                            stringResource(R.string.reports_category_a11y, name, figure, share)
                        }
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
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                Text(
                                    name,
                                    modifier = Modifier.weight(1f),
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    lineHeight = 22.sp,
                                )
                                // Kept to one line; the name beside it takes the remaining width
                                // and wraps instead.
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
