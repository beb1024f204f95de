package app.garnotec.android.ui.reports

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garnotec.android.R
import app.garnotec.android.ui.theme.muted

@Composable
private fun MonthPicker(month: String, isCurrent: Boolean, first: String, last: String, onChange: (String) -> Unit) {
    // Neighbouring months, kept within the first..last range.
    val prev = neighbourMonth(month, -1, first, last)
    val next = neighbourMonth(month, 1, first, last)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // Rotation 0 keeps the glyph pointing to the row start for the previous month.
        Chevron(R.string.reports_month_prev, "month-prev", prev, 0f, onChange)
        // Weight 1 gives the title the space between the two fixed 48 dp chevrons, which keeps it
        // centred.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            // The title is the full month name and four digit year.
            Text(
                "${fullMonthName(month)} ${month.take(4)}",
                Modifier.testTag("month-title"),
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp,
                lineHeight = 26.sp,
            )
            // The "so far" subtitle appears only for the current month.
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
 * Draws one month control as a 48 dp touch box around a 24 dp icon. The label supplies the spoken
 * description.
 */
@Composable
private fun Chevron(label: Int, tag: String, target: String?, rotation: Float, onChange: (String) -> Unit) {
    // A null target means there is no neighbour in range, so the control is dimmed to 35% and not
    // clickable. onChange therefore never receives null.
    val enabled = target != null
    Box(
        Modifier.size(48.dp).testTag(tag)
            .alpha(if (enabled) 1f else 0.35f)
            .clickable(enabled = enabled, role = Role.Button) { target?.let(onChange) },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painterResource(R.drawable.ic_chevron_start),
            contentDescription = stringResource(label),
            Modifier.size(24.dp).rotate(rotation),
        )
    }
}
