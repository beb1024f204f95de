package app.garnotec.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garnotec.android.R
import app.garnotec.android.ui.theme.green
import app.garnotec.core.ConversionResult

/**
 * The single affordance for the daily-rate-snapshot gap.
 *
 * - **Labelled by the action.** With a snapshot, the button sets the rate for the missing
 *   currency; without one, it offers to connect and fetch rates.
 */
@Composable
fun RateGapButton(
    currency: String?,
    hasSnapshot: Boolean,
    onConnect: () -> Unit,
    onSetRate: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // No missing currency means there is no gap to offer a control for.
    currency ?: return

    val label = if (hasSnapshot) {
        // The missing currency's name is read by a key built from its code, so the label names the
        // currency the rate is for.
        stringResource(R.string.rates_cta_set_rate, stringByKey("currency.in.$currency"))
    } else {
        stringResource(R.string.rates_cta_connect)
    }
    // The action is picked by the same flag as the label, so the text always names what a tap
    // does; currency is non-null here after the early return.
    val onClick = if (hasSnapshot) {
        { onSetRate(currency) }
    } else {
        onConnect
    }

    // The 44dp minimum height keeps the whole row tappable even for one short line; "rate-gap" is
    // the tag UI tests find it by.
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .testTag("rate-gap")
                .semantics { role = Role.Button }
                .clickable(onClick = onClick),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = label,
            color = green,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 20.sp,
        )
    }
}

/**
 * The currency a missing-rate [ConversionResult] names, or null for every result that carries none.
 *
 * [ConversionResult.InvalidRate] is included alongside [ConversionResult.MissingRate].
 */
fun missingCurrency(result: ConversionResult): String? =
    when (result) {
        is ConversionResult.MissingRate -> result.currency
        is ConversionResult.InvalidRate -> result.currency
        else -> null
    }

/**
 * The figure as a cell shows it. A converted figure carries `≈` in front of the amount.
 */
@Composable
fun figureText(minor: Long, currency: String, isConverted: Boolean, signed: Boolean = false): String {
    val base = moneyText(minor, currency, signed)
    // The "≈ " prefix is added only for converted figures, so with a base text X a converted cell
    // shows "≈ X" and an unconverted one shows X.
    return if (isConverted) "≈ $base" else base
}
