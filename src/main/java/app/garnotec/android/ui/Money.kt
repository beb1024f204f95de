package app.garnotec.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import app.garnotec.android.R
import app.garnotec.android.data.RatesState
import app.garnotec.core.Balance
import app.garnotec.core.ConversionResult
import app.garnotec.core.baseCurrencyTotal
import app.garnotec.core.effectiveRates

/** Convert a [minor] amount (stored in [currency]) into [base] via [ratesPerUsd].
 *  Null when the conversion doesn't succeed. */
internal fun amountInBase(
    minor: Long,
    currency: String,
    base: String,
    ratesPerUsd: Map<String, String>,
): Long? = (baseCurrencyTotal(base, ratesPerUsd, listOf(Balance(currency, minor))) as? ConversionResult.Ok)?.minor

/** The rates to use for display: the device's rates snapshot, with the owner's manual
 *  overrides applied on top. Null state → empty map; missing snapshot → only the overrides. */
internal fun effectiveRatesOf(state: RatesState?): Map<String, String> {
    // Without a rates state, the user's overrides are not applied either.
    if (state == null) return emptyMap()
    return effectiveRates(state.snapshot?.rates ?: emptyMap(), state.userRates)
}

/** Render a minor-unit amount in its currency on a single line. [isApproximate] prefixes "≈" to the
 *  shown value and the localized "approx" word to the spoken one; [spokenPrefix] leads the
 *  content description. */
@Composable
internal fun MoneyText(
    minor: Long,
    currency: String,
    modifier: Modifier = Modifier,
    isApproximate: Boolean = false,
    signed: Boolean = false,
    fontSize: TextUnit = 16.sp,
    lineHeight: TextUnit = 24.sp,
    fontWeight: FontWeight = FontWeight.Bold,
    color: Color = Color.Unspecified,
    spokenPrefix: String? = null,
) {
    val text = moneyText(minor, currency, signed)
    // Looked up on every composition, even when isApproximate is false.
    val approx = stringResource(R.string.common_approx)
    // The "≈" sign goes only into the shown text. The spoken form uses the localized approx word
    // instead, because contentDescription replaces what a screen reader reads.
    val display = if (isApproximate) "\u2248 $text" else text
    val approxSpoken = if (isApproximate) "$approx $text" else text
    // Spoken order is prefix, then approx word, then amount, e.g. the prefix followed by the
    // approx word and the formatted amount.
    val spoken = if (spokenPrefix != null) "$spokenPrefix $approxSpoken" else approxSpoken
    // maxLines = 1 keeps the amount on one line.
    Text(
        text = display,
        modifier = modifier.semantics { contentDescription = spoken },
        color = color,
        fontSize = fontSize,
        lineHeight = lineHeight,
        fontWeight = fontWeight,
        maxLines = 1,
    )
}
