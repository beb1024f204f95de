/*
 * Renders a shop's monthly profit card in Jetpack Compose from a month summary result. ProfitCard
 * turns the result into a card state and then shows one of three bodies: an empty message, a
 * rate-gap button, or the figure rows. FigureRows draws the verdict, an optional comparison
 * sentence from comparisonText, and income and expense rows through MoneyRow. OwnerMoneyLines
 * follows in every state and builds its rows with OwnerLine. Each amount is formatted by
 * figureText from a minor-unit value, the base currency and a converted flag carried alongside
 * that value in the figures.
 */
package app.garnotec.android.ui.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garnotec.android.R
import app.garnotec.android.ui.figureText
import app.garnotec.android.ui.RateGapButton
import app.garnotec.android.ui.percentText
import app.garnotec.android.ui.home.card
import app.garnotec.android.ui.theme.clay
import app.garnotec.android.ui.theme.deepGreen
import app.garnotec.android.ui.theme.green
import app.garnotec.android.ui.theme.hairline
import app.garnotec.android.ui.theme.inkSoft
import app.garnotec.android.ui.theme.muted
import app.garnotec.core.MonthFigures
import app.garnotec.core.MonthSummaryReady
import app.garnotec.core.MonthSummaryResult
import app.garnotec.core.NoProfitComparison
import app.garnotec.core.PreviousEven
import app.garnotec.core.PreviousLoss
import app.garnotec.core.PreviousProfit
import app.garnotec.core.ProfitHigher
import app.garnotec.core.ProfitLower
import app.garnotec.core.ProfitProgress
import app.garnotec.core.ProfitSame
import kotlin.math.abs

/**
 * The shop's profit card: the question, the month's verdict or what stands in its way,
 * the comparison with the previous month, income and expenses, and the owner's own
 * money lines.
 */
@Composable
fun ProfitCard(
    result: MonthSummaryResult,
    base: String,
    question: String,
    comparisonWindow: String,
    hasSnapshot: Boolean,
    ownerLines: OwnerLines?,
    onConnect: () -> Unit,
    onSetRate: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // FigureRows later casts result to MonthSummaryReady, so a Figures state must only come from a
    // ready result; any other result would make that cast throw ClassCastException.
    val state = profitCardState(result)

    // The caller's modifier comes first in the chain, so its size and placement wrap the card
    // styling and the inner padding added after it.
    Column(
        modifier
            .fillMaxWidth()
            .card(20.dp)
            .padding(16.dp)
            .testTag("profit-card"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The question line is drawn above whichever body the state selects, so it appears in all
        // three cases.
        Text(question, fontSize = 15.sp, lineHeight = 22.sp, color = muted)

        // NothingYet still carries figures, so the owner lines below can show amounts even while
        // the verdict area shows only the empty message.
        when (state) {
            is ProfitCardState.NothingYet ->
                Text(
                    stringResource(R.string.shop_profit_empty),
                    fontSize = 15.sp,
                    lineHeight = 22.sp,
                    color = muted,
                    modifier = Modifier.testTag("profit-verdict"),
                )

            is ProfitCardState.CannotConvert ->
                // No profit can be shown until a rate for this currency is available.
                RateGapButton(
                    state.currency,
                    hasSnapshot,
                    onConnect,
                    onSetRate,
                )

            is ProfitCardState.Figures -> FigureRows(state, result, base, comparisonWindow)
        }

        // Owner withdrawals and capital; without figures the lines show no amount.
        OwnerMoneyLines(
            figures = when (state) {
                is ProfitCardState.Figures -> state.figures
                is ProfitCardState.NothingYet -> state.figures
                is ProfitCardState.CannotConvert -> null
            },
            baseCurrency = base,
            onLines = ownerLines,
        )
    }
}

/**
 * [comparisonWindow] is the card's comparison window. It is filled into every comparison sentence
 * that is shown.
 */
@Composable
private fun FigureRows(
    state: ProfitCardState.Figures,
    result: MonthSummaryResult,
    currency: String,
    comparisonWindow: String,
) {
    // profitMinor is signed, e.g. -2500 for a loss is shown as the figure for 2500 beside the loss
    // sentence; abs of Long.MIN_VALUE stays negative in Kotlin, the one input whose sign would
    // survive.
    val figures = state.figures
    // No sign before the amount: the verdict sentence already says whether it is a
    // profit or a loss.
    val amount = figureText(abs(figures.profitMinor), currency, figures.profitConverted)
    Text(
        when (state.verdict) {
            Verdict.PROFIT -> stringResource(R.string.shop_profit_yes, amount)
            Verdict.LOSS -> stringResource(R.string.shop_profit_no, amount)
            // The even sentence takes no amount argument, so the formatted amount goes unused in
            // this case.
            Verdict.EVEN -> stringResource(R.string.shop_profit_even)
        },
        fontSize = 30.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 42.sp,
        color = when (state.verdict) {
            // Profit uses deepGreen and loss uses clay, the same clay as the expenses row below.
            Verdict.PROFIT -> deepGreen
            Verdict.LOSS -> clay
            Verdict.EVEN -> Color.Unspecified // default ink
        },
        modifier = Modifier.testTag("profit-verdict"),
    )

    // summary.previous supplies the converted flag for amounts in the comparison sentence, while
    // profitProgress selects which sentence is used.
    val summary = (result as MonthSummaryReady).summary
    // A null return draws no Text at all, so the layout has no empty gap when there is no
    // comparison.
    comparisonText(
        progress = summary.profitProgress,
        previous = summary.previous,
        currency = currency,
        comparisonWindow = comparisonWindow,
    )?.let { text ->
        Text(
            text,
            fontSize = 13.sp,
            lineHeight = 20.sp,
            modifier = Modifier.testTag("profit-comparison"),
        )
    }

    // Income and expenses below the verdict, with any credit amounts under each.
    Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The divider separates the verdict and comparison from the money rows and sits inside the
        // inner column's top padding.
        HorizontalDivider(Modifier.padding(bottom = 4.dp), color = hairline)
        // Income is passed as a positive minor amount together with its own converted flag,
        // independent of the profit's flag.
        MoneyRow(
            label = R.string.shop_income,
            arrow = R.drawable.ic_arrow_down,
            color = green,
            tag = "shop-in",
            minor = figures.inMinor,
            currency = currency,
            converted = figures.inConverted,
            accessibilityWord = R.string.home_in,
        )
        // The credit line appears only for a strictly positive amount, so zero hides it.
        if (figures.creditSaleMinor > 0) {
            Text(
                stringResource(
                    R.string.shop_on_credit_in,
                    figureText(figures.creditSaleMinor, currency, figures.creditSaleConverted),
                ),
                fontSize = 13.sp,
                lineHeight = 20.sp,
                color = muted,
                modifier = Modifier.testTag("shop-credit-in"),
            )
        }
        // outMinor is negated before formatting, so an expense of 1200 reaches figureText as -1200
        // while income stays positive.
        MoneyRow(
            label = R.string.shop_expenses,
            arrow = R.drawable.ic_arrow_up,
            color = clay,
            tag = "shop-out",
            minor = -figures.outMinor,
            currency = currency,
            converted = figures.outConverted,
            accessibilityWord = R.string.home_out,
        )
        // Same rule as the credit sale line: the line appears only when the amount is above zero.
        if (figures.creditPurchaseMinor > 0) {
            Text(
                stringResource(
                    R.string.shop_on_credit_out,
                    figureText(figures.creditPurchaseMinor, currency, figures.creditPurchaseConverted),
                ),
                fontSize = 13.sp,
                lineHeight = 20.sp,
                color = muted,
                modifier = Modifier.testTag("shop-credit-out"),
            )
        }
    }
}

/**
 * One income or expense row, merged so a screen reader speaks it as a single sentence.
 */
@Composable
private fun MoneyRow(
    label: Int,
    arrow: Int,
    color: Color,
    tag: String,
    minor: Long,
    currency: String,
    converted: Boolean,
    accessibilityWord: Int,
) {
    // The amount is formatted once and used both on screen and in the spoken description, so the
    // two always agree; it alone passes true as a fourth argument to figureText.
    val amount = figureText(minor, currency, converted, true)
    // Parts are joined with single spaces in a fixed order, e.g. direction word, then label, then
    // amount, regardless of how the label resource itself is worded.
    val spoken = stringResource(accessibilityWord) + " " + stringResource(label) + " " + amount
    Row(
        Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {
                // Merging descendants and then setting an explicit description makes a screen
                // reader speak this sentence for the row instead of the separate child texts.
                contentDescription = spoken
            },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the spoken sentence already carries the
        // direction word.
        Icon(painterResource(arrow), null, Modifier.size(16.dp), tint = color)
        // weight(1f) lets the label take the spare width and pushes the amount to the row's end;
        // the amount is kept to a single line.
        Text(stringResource(label), fontSize = 15.sp, lineHeight = 24.sp, modifier = Modifier.weight(1f))
        Text(
            amount,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            color = color,
            lineHeight = 24.sp,
            maxLines = 1,
            modifier = Modifier.testTag(tag),
        )
    }
}

// Background of the owner money lines.
private val LINE_FILL = Color(0xFFF6F4EF)

/**
 * The owner's money lines: what was withdrawn, and any capital the owner put in.
 */
@Composable
private fun OwnerMoneyLines(figures: MonthFigures?, baseCurrency: String, onLines: OwnerLines?) {
    // The withdrawals line is shown in every state; with null figures (a missing rate) it shows
    // only its label, and it is tappable only when onLines is provided.
    OwnerLine(
        label = R.string.shop_withdrawn,
        amount = figures?.let { figureText(it.withdrawalsMinor, baseCurrency, it.withdrawalsConverted) },
        tag = "shop-withdrawn",
        onClick = onLines?.onWithdrawals,
        hint = R.string.shop_withdraw_hint,
    )
    // Owner capital is money put into the shop; the line shows only when there is some.
    if (figures != null && figures.ownerCapitalMinor > 0) {
        // Capital uses its own converted flag and callback, and like withdrawals it is tappable
        // only when onLines is not null.
        OwnerLine(
            label = R.string.shop_capital_added,
            amount = figureText(figures.ownerCapitalMinor, baseCurrency, figures.ownerCapitalConverted),
            tag = "shop-capital",
            onClick = onLines?.onCapital,
            hint = R.string.shop_capital_hint,
        )
    }
}

/**
 * Draws one filled, rounded owner line with a label and an optional bold amount; when onClick is
 * given, the row becomes a button whose click label is the hint text.
 */
@Composable
private fun OwnerLine(label: Int, amount: String?, tag: String, onClick: (() -> Unit)?, hint: Int) {
    val shape = RoundedCornerShape(12.dp)
    val hintText = stringResource(hint)
    // Without a callback the row gets no click semantics and no minimum height, so it sizes to its
    // text and padding.
    val tappable = if (onClick != null) {
        // A minimum height rather than a fixed one, so larger text can grow the row.
        Modifier
            .heightIn(min = 48.dp)
            .clickable(role = Role.Button, onClickLabel = hintText, onClick = onClick)
    } else {
        Modifier
    }
    // Clip comes before background so the fill follows the rounded corners, and before the click
    // modifier so its ripple is clipped too; the inner padding comes after the click modifier so
    // the padded area is also tappable.
    Row(
        Modifier
            .padding(top = 6.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(LINE_FILL)
            .then(tappable)
            .padding(horizontal = 10.dp, vertical = 8.dp)
            .testTag(tag)
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(label), color = inkSoft, fontSize = 13.sp, lineHeight = 20.sp, modifier = Modifier.weight(1f))
        // amount is null only when OwnerMoneyLines had no figures, and then the row shows its
        // label alone.
        if (amount != null) {
            Text(amount, fontSize = 13.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp, maxLines = 1)
        }
    }
}

/**
 * The sentence comparing this month's profit with the previous month's, or null when
 * there is no comparison to make.
 */
@Composable
private fun comparisonText(
    progress: ProfitProgress,
    previous: MonthFigures?,
    currency: String,
    comparisonWindow: String,
): String? {
    // Previous-month amounts use the previous month's own converted flag; with no previous figures
    // they are formatted as not converted.
    val converted = previous?.profitConverted ?: false
    return when (progress) {
        // Null tells FigureRows to draw no comparison line.
        NoProfitComparison -> null
        is ProfitHigher ->
            stringResource(R.string.shop_profit_higher, percentText(progress.percent), comparisonWindow)
        is ProfitLower ->
            stringResource(R.string.shop_profit_lower, percentText(progress.percent), comparisonWindow)
        ProfitSame -> stringResource(R.string.shop_profit_same, comparisonWindow)
        is PreviousProfit ->
            stringResource(
                R.string.shop_profit_prev_profit,
                figureText(progress.amountMinor, currency, converted),
                comparisonWindow,
            )
        is PreviousLoss ->
            stringResource(
                R.string.shop_profit_prev_loss,
                figureText(progress.amountMinor, currency, converted),
                comparisonWindow,
            )
        // Like ProfitSame, this sentence fills in only the comparison window and carries no
        // amount.
        PreviousEven -> stringResource(R.string.shop_profit_prev_even, comparisonWindow)
    }
}
