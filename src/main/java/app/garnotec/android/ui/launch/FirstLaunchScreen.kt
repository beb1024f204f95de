/*
 * Runs the first-launch flow in Compose: the user picks a language, a currency and a notebook
 * type, and Start asks the repository to create the first notebook. FirstLaunchScreen holds the
 * chosen currency and type and passes each down with a setter lambda, so the choice controls only
 * draw the current value and report taps. Start launches a coroutine that calls createBook; busy
 * disables the button while it runs, and failed shows an error line until the next attempt.
 */
package app.garnotec.android.ui.launch

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garnotec.android.R
import app.garnotec.android.data.BookRepository
import app.garnotec.android.data.BookType
import app.garnotec.android.ui.Choice
import app.garnotec.android.ui.LanguageButtons
import app.garnotec.android.ui.currencyLabel
import app.garnotec.android.ui.theme.*
import app.garnotec.core.regionCurrencies

import kotlinx.coroutines.launch

/**
 * **First launch**: the wordmark as the greeting, the language, the currency and the kind of the
 * first notebook, then Start.
 *
 * On Start we create the first notebook, which becomes the current book.
 */
@Composable
fun FirstLaunchScreen(books: BookRepository) {
    // The default currency is the first one suggested for the device's region.
    var currency by rememberSaveable { mutableStateOf(regionCurrencies(deviceRegion()).first()) }
    // Saveable, so the chosen type survives rotation and process recreation along with the
    // currency.
    var bookType by rememberSaveable { mutableStateOf(BookType.HOME) }
    // Not saveable: an attempt in flight ends with the composition that started it.
    var busy by remember { mutableStateOf(false) }
    // Saveable so the error line survives rotation; each new attempt clears it before the call
    // starts.
    var failed by rememberSaveable { mutableStateOf(false) }
    // Coroutines from this scope are cancelled when the screen leaves composition, so a pending
    // attempt never outlives the screen.
    val scope = rememberCoroutineScope()

    // Three stacked parts: a fixed header, a scrolling middle and the Start area pinned at the
    // bottom.
    Column(Modifier.fillMaxSize()) {
        Header()

        // The scroll state is created outside the inner Column so the fade overlay in the same Box
        // can read canScrollForward.
        val scroll = rememberScrollState()
        // weight(1f) gives this Box all the height left after the header and the Start area, so
        // long content scrolls instead of pushing Start off screen.
        Box(Modifier.weight(1f)) {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(scroll)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // LanguageButtons takes nothing from this screen, so the language is not part of
                // what createBook receives.
                Section(R.string.launch_language) { LanguageButtons() }
                // Writing `currency` recomposes CurrencyChoice with the new code as its selection.
                Section(R.string.launch_currency) { CurrencyChoice(currency) { currency = it } }
                Section(R.string.launch_book_for) { BookTypeChoice(bookType) { bookType = it } }
            }
            // Fades the lower edge while there is more to scroll.
            if (scroll.canScrollForward) {
                // Declared after the scrolling Column in the same Box, so it draws on top of it,
                // fading from transparent into the ground colour.
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(24.dp)
                        .background(Brush.verticalGradient(listOf(Color.Transparent, ground))),
                )
            }
        }

        // Start pins to the bottom; `navigationBarsPadding` keeps it clear of the gesture bar.
        Column(
            Modifier
                .navigationBarsPadding()
                .padding(start = 20.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (failed) {
                // A polite live region makes screen readers announce the message when it appears,
                // without interrupting current speech.
                Text(
                    stringResource(R.string.launch_start_failed),
                    Modifier
                        .testTag("start-failed")
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    color = clay,
                    fontSize = 14.sp,
                )
            }
            // Disabled while an attempt is in flight, so one tap is one book.
            StartButton(!busy) {
                // Both flags are set before the launch, so the next recomposition already shows
                // Start disabled and any old error gone.
                busy = true
                failed = false
                // The work runs in the screen's scope; `busy` is not saveable, so after a
                // recreation the button starts enabled again.
                scope.launch {
                    // The notebook, named by its type's catalog key, becomes the current book,
                    // which ends the first run; if it throws, the error text appears instead.
                    runCatching {
                        // The name is a catalog key built from the type: a type whose raw value is
                        // x gets "book.default_name.x".
                        books.createBook(bookType, currency, "book.default_name.${bookType.raw}")
                    }
                        .onSuccess { busy = false }
                        .onFailure {
                            // Both flags change in the same callback, so one recomposition shows
                            // the error and re-enables Start for a retry.
                            failed = true
                            busy = false
                        }
                }
            }
        }
    }
}

// --- Header -------------------------------------------------------------------------------------

@Composable
private fun Header() {
    // Only the bottom corners are rounded. The same shape is given to background and border so the
    // outline follows the curve.
    val shape = RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp)
    // statusBarsPadding comes after background and border, so the white fill reaches under the
    // status bar while the text starts below it.
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White, shape)
            .border(BorderStroke(1.dp, hairline), shape)
            .statusBarsPadding()
            .padding(start = 24.dp, top = 16.dp, end = 24.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Heading semantics let accessibility services jump to the wordmark row as a heading.
        Row(
            Modifier.semantics { heading() },
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // alignByBaseline on both texts lines up their baselines despite 44sp and 17sp sizes,
            // overriding the row's Top alignment for these children.
            Text(
                WORDMARK,
                Modifier.alignByBaseline(),
                color = deepGreen,
                fontSize = 44.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 56.sp,
            )
            // The Latin leg is drawn only when its string is not empty; otherwise the wordmark sits
            // alone.
            val latin = stringResource(R.string.launch_wordmark_latin)
            if (latin.isNotEmpty()) {
                Text(
                    latin,
                    Modifier.alignByBaseline(),
                    color = deepGreen,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 22.sp,
                )
            }
        }

        Text(
            stringResource(R.string.launch_tagline),
            color = inkSoft,
            fontSize = 17.sp,
            lineHeight = 26.sp,
        )

        // The no-account note, under a hairline.
        Row(
            Modifier
                .padding(top = 14.dp)
                .fillMaxWidth()
                .drawBehind {
                    // drawBehind sits after the first 14dp padding, so y = 0 is 14dp below the
                    // tagline. The second padding then puts the note 16dp below the line.
                    drawLine(
                        hairline,
                        Offset(0f, 0f),
                        Offset(size.width, 0f),
                        strokeWidth = 1.dp.toPx(),
                    )
                }
                .padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Arguments are painter, description, modifier and tint. The description is null
            // because the text beside the icon carries the meaning.
            Icon(painterResource(R.drawable.ic_phone), null, Modifier, green)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    stringResource(R.string.launch_no_account),
                    color = deepGreen,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 22.sp,
                )
                Text(
                    stringResource(R.string.launch_no_account_detail),
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                )
            }
        }
    }
}

// --- Sections -----------------------------------------------------------------------------------

/** A field: a small label over its control. */
@Composable
private fun Section(title: Int, content: @Composable () -> Unit) {
    // The label sits 8dp above whatever content the caller passes.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            stringResource(title),
            color = muted,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 20.sp,
        )
        content()
    }
}

// --- Currency -----------------------------------------------------------------------------------
//
// The suggestions come from the device's region; "other" opens the full list. Selection changes the
// chip's fill, border and label.

/**
 * The currency control. The chips come from this region's own currencies; when the stored choice
 * is none of them it stays visibly the choice, standing in place of "other".
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CurrencyChoice(selected: String, onSelect: (String) -> Unit) {
    // Saveable, so an open picker sheet stays open across rotation.
    var picking by rememberSaveable { mutableStateOf(false) }
    // This is the same call that gives the screen's default currency, so on first launch the first
    // chip is the selected one.
    val suggested = regionCurrencies(deviceRegion())
    // Decides the last chip: "other" when the choice is among the suggestions, otherwise the
    // chosen code itself.
    val isSuggested = selected in suggested

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Chips appear in the order the region list gives.
            for (code in suggested) {
                // Each chip selects its own code; the `selected` flag changes the chip's fill,
                // border and label.
                CurrencyChip(code = code, selected = code == selected) { onSelect(code) }
            }
            if (isSuggested) {
                // Example: suggestions [A, B] and C picked from the sheet gives chips A, B and a
                // selected C, and tapping C reopens the picker. Picking A later brings "other"
                // back.
                OtherCurrencyChip { picking = true }
            } else {
                // The stored currency takes the place of "other" and opens the picker.
                CurrencyChip(code = selected, selected = true) { picking = true }
            }
        }
        Text(
            stringResource(R.string.launch_currency_hint),
            color = muted,
            fontSize = 13.sp,
            lineHeight = 20.sp,
        )
    }

    // The sheet is declared outside the Column. Picking reports the code and closes the sheet;
    // dismissing only closes it and leaves the selection unchanged.
    if (picking) {
        CurrencyPickerSheet(
            onPick = {
                onSelect(it)
                picking = false
            },
            onDismiss = { picking = false },
        )
    }
}

/**
 * Draws one pill-shaped currency choice through the shared Choice control, with a bolder, white
 * label when it is selected.
 */
@Composable
private fun CurrencyChip(code: String, selected: Boolean, onClick: () -> Unit) {
    val label = currencyLabel(code)
    // The tag includes the code, e.g. "currency-EUR", so tests can find each chip.
    Choice(
        selected = selected,
        onClick = onClick,
        tag = "currency-$code",
        modifier = Modifier.height(48.dp),
        cornerRadius = 24,
    ) {
        // Color.Unspecified falls back to the surrounding content colour.
        Text(
            label,
            Modifier.align(Alignment.Center).padding(horizontal = 16.dp),
            color = if (selected) Color.White else Color.Unspecified,
            fontSize = 16.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        )
    }
}

/** Opens the full list; drawn with a dashed outline. */
@Composable
private fun OtherCurrencyChip(onClick: () -> Unit) {
    // A 24dp radius on a 48dp height gives full pill ends, matching CurrencyChip's cornerRadius of
    // 24.
    val shape = RoundedCornerShape(24.dp)
    Box(
        Modifier
            .testTag("currency-other")
            .height(48.dp)
            .clip(shape)
            .clickable(onClick = onClick)
            .drawBehind {
                // Dashes are 6dp drawn and 4dp skipped, starting at phase 0.
                val dash = PathEffect.dashPathEffect(
                    floatArrayOf(6.dp.toPx(), 4.dp.toPx()),
                    0f,
                )
                drawRoundRect(
                    color = dashedBorder,
                    cornerRadius = CornerRadius(24.dp.toPx(), 24.dp.toPx()),
                    style = Stroke(width = 1.dp.toPx(), pathEffect = dash),
                )
            },
    ) {
        Text(
            stringResource(R.string.launch_currency_other),
            Modifier.align(Alignment.Center).padding(horizontal = 16.dp),
            color = inkSoft,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

// --- Book type ----------------------------------------------------------------------------------

@Composable
private fun BookTypeChoice(type: BookType, onSelect: (BookType) -> Unit) {
    // Both cards take weight 1f, so they split the row's width equally.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        BookTypeCard(BookType.HOME, selected = type == BookType.HOME, Modifier.weight(1f)) {
            onSelect(BookType.HOME)
        }
        BookTypeCard(BookType.SHOP, selected = type == BookType.SHOP, Modifier.weight(1f)) {
            onSelect(BookType.SHOP)
        }
    }
}

/**
 * Draws one notebook-type card, choosing its icon, title and hint by type, with a green tint and a
 * thicker border when selected.
 */
@Composable
private fun BookTypeCard(type: BookType, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val icon: Int
    val title: Int
    val hint: Int
    // Each val is assigned exactly once. Any type other than HOME takes the shop resources.
    if (type == BookType.HOME) {
        icon = R.drawable.ic_home
        title = R.string.book_type_home
        hint = R.string.launch_hint_home
    } else {
        icon = R.drawable.ic_shop
        title = R.string.book_type_shop
        hint = R.string.launch_hint_shop
    }
    // heightIn sets only a minimum, so a longer hint makes the card taller. The tag carries the
    // raw type for tests.
    Choice(
        selected = selected,
        onClick = onClick,
        tag = "booktype-${type.raw}",
        modifier = modifier.heightIn(min = 104.dp),
        cornerRadius = 16,
        selectedFill = greenTint,
        selectedBorderWidth = 2,
    ) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(
                painterResource(icon),
                contentDescription = null,
                tint = if (selected) green else inkSoft,
            )
            Text(stringResource(title), fontSize = 18.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp)
            Text(
                stringResource(hint),
                color = if (selected) inkSoft else muted,
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )
        }
    }
}

// --- Start --------------------------------------------------------------------------------------

@Composable
private fun StartButton(enabled: Boolean, onClick: () -> Unit) {
    // When disabled, clickable ignores taps, but the fill stays green, so the button looks the
    // same while busy.
    Box(
        Modifier
            .testTag("start")
            .fillMaxWidth()
            .height(56.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(green)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            stringResource(R.string.launch_start),
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** The script the wordmark is written in. Never localised: it *is* the brand. */
private const val WORDMARK = "جلاء"
