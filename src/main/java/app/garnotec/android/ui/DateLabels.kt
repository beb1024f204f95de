package app.garnotec.android.ui

import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import app.garnotec.android.R
import app.garnotec.android.currentLanguage
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.util.Locale

// Regions accepted as the region of an Arabic date locale.
private val arabRegions =
    setOf(
        "AE", "BH", "DJ", "DZ", "EG", "EH", "IQ", "JO", "KM", "KW", "LB", "LY",
        "MA", "MR", "OM", "PS", "QA", "SA", "SD", "SO", "SY", "TN", "YE",
    )
/**
 * Used when the device region is empty or not in arabRegions.
 */
private const val FALLBACK_ARAB_REGION = "PS"

// Numbering is pinned to Latin digits.
private fun formatter(
    pattern: String,
    language: String,
    region: String,
): DateTimeFormatter =
    DateTimeFormatter.ofPattern(
        pattern,
        if (language == "ar") {
            // The device region picks the region of the Arabic locale.
            Locale.Builder()
                .setLanguage("ar")
                .setRegion(arabRegion(region))
                .build()
        } else {
            // Every language other than "ar" gets English month names.
            Locale.ENGLISH
        },
    ).withDecimalStyle(DecimalStyle.STANDARD)

// A region that is not an Arab one falls back to FALLBACK_ARAB_REGION.
private fun arabRegion(region: String): String = if (region.uppercase() in arabRegions) region.uppercase() else FALLBACK_ARAB_REGION

// The day by its own name: "Today", "Yesterday", or the date itself; the year
// is shown only when it differs from today's.
fun dateLabel(
    day: String,
    today: String,
    language: String,
    region: String,
    todayWord: String,
    yesterdayWord: String,
): String {
    // Both strings must be ISO dates; other text makes parse throw DateTimeParseException.
    val date = LocalDate.parse(day)
    val reference = LocalDate.parse(today)
    if (date == reference) return todayWord
    // minusDays crosses month and year ends, so the first of a month still labels the previous
    // month's last day as yesterday.
    if (date == reference.minusDays(1)) return yesterdayWord
    return formatter(
        if (date.year == reference.year) "d MMMM" else "d MMMM yyyy",
        language,
        region,
    ).format(date)
}

// The date without "Today" or "Yesterday". `alwaysYear` forces the year even
// when it is the current one.
fun plainDateLabel(
    day: String,
    today: String,
    language: String,
    region: String,
    alwaysYear: Boolean = false,
): String {
    val date = LocalDate.parse(day)
    // Only the year is compared, so same-year dates in other months still omit it.
    val sameYear = date.year == LocalDate.parse(today).year
    return formatter(if (sameYear && !alwaysYear) "d MMMM" else "d MMMM yyyy", language, region).format(date)
}

// Just the day of the month as a number.
fun dayOfMonthText(day: String): String = LocalDate.parse(day).dayOfMonth.toString()

// The month in its own name. LLLL is the stand-alone form — a month on its
// own, not one inside a sentence.
fun monthNameOf(
    day: String,
    language: String,
    region: String,
): String = formatter("LLLL", language, region).format(LocalDate.parse(day))

/**
 * Formats the month of whatever date is passed, like monthNameOf.
 */
fun monthName(
    day: String,
    language: String,
    region: String,
): String = formatter("LLLL", language, region).format(LocalDate.parse(day))

// Composable wrapper over dateLabel, reading the app language and the device
// region.
@Composable
fun dayLabel(
    day: String,
    today: String,
): String =
    dateLabel(
        day,
        today,
        currentLanguage(LocalConfiguration.current).code,
        deviceRegion(),
        stringResource(R.string.entry_date_today),
        stringResource(R.string.home_date_yesterday),
    )

// The region of the device's first system locale.
@Composable
fun deviceRegion(): String = Resources.getSystem().configuration.locales[0].country

/**
 * Composable wrapper over plainDateLabel, reading the app language and the device region.
 */
@Composable
fun plainDay(
    day: String,
    today: String,
    alwaysYear: Boolean = false,
): String =
    plainDateLabel(
        day,
        today,
        currentLanguage(LocalConfiguration.current).code,
        deviceRegion(),
        alwaysYear,
    )

// Today's date as ISO text, refreshed on every resume.
@Composable
fun rememberToday(): String {
    // remember keeps the value across recompositions; without the resume refresh below, a screen
    // left open past midnight would keep showing the old day.
    val today = remember { mutableStateOf(LocalDate.now().toString()) }
    // Writing the state triggers recomposition, so labels built from today change to the new day
    // on return.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { today.value = LocalDate.now().toString() }
    return today.value
}
