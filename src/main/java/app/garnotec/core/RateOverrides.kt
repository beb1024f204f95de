package app.garnotec.core

internal const val MAX_RATE_LENGTH = 32

/** Arabic-Indic decimal separator — Arabic numbers are often written with it. */
internal const val ARABIC_DECIMAL_SEPARATOR = '\u066B'

/** Whitespace the user may type around a number: regular, non-breaking and narrow no-break spaces. */
private val rateTextSpaces = setOf(' ', '\t', '\u00A0', '\u202F')

/**
 * Normalizes a typed rate into the canonical form the calculator consumes, or `null` when it is not a usable rate.
 *
 * Accepts Western, Arabic-Indic and Extended Arabic-Indic digits, with `.` or `٫` as the decimal point. Leading
 * zeros and trailing fraction zeros drop, so "0.5000" is "0.5". The result must also pass [parseRate].
 * `null` when too long, non-numeric or rejected by [parseRate].
 */
fun parseUserRate(text: String): String? {
    // Only the listed spaces are trimmed, so any other surrounding character rejects the entry.
    val typed = text.trim(*rateTextSpaces.toCharArray())
    // Checked after trimming, so padding does not count toward the limit.
    if (typed.length > MAX_RATE_LENGTH) return null
    val integer = StringBuilder()
    val fraction = StringBuilder()
    var pointSeen = false
    for (character in typed) {
        when {
            // A second point of either kind rejects the entry, e.g. "1.2٫3".
            character == '.' || character == ARABIC_DECIMAL_SEPARATOR ->
                if (pointSeen) return null else pointSeen = true
            else -> (character.asciiDigit() ?: return null).let { if (pointSeen) fraction.append(it) else integer.append(it) }
        }
    }
    // An empty or all-zero integer part becomes "0", so ".5" yields "0.5"; empty input yields "0"
    // and is left to parseRate.
    val whole = integer.trimStart('0').ifEmpty { "0" }.toString()
    val trimmedFraction = fraction.trimEnd('0')
    // The point is dropped when no fraction digits remain, e.g. "1.000" gives "1".
    val entry = if (trimmedFraction.isNotEmpty()) "$whole.$trimmedFraction" else whole
    return if (parseRate(entry) != null) entry else null
}

/** The rate the calculator actually uses, per currency: a user override when it names a known code and
 *  [parseUserRate] accepts it, else the fetched rate when it parses. USD is base by definition. */
fun effectiveRates(fetched: Map<String, String>, userRates: Map<String, String>): Map<String, String> {
    // This is a union, so a code that has only a user override still gets considered.
    val codes = fetched.keys + userRates.keys
    val effective = codes
        .filter { Currencies.find(it) != null }
        .associateWith { code ->
            userRates[code]?.let(::parseUserRate) ?: fetched[code]?.takeIf { parseRate(it) != null }
        }
    // USD is added last, and the right-hand map wins, so it replaces any fetched or overridden USD
    // rate.
    return effective.filterValues { it != null }.mapValues { it.value!! } + mapOf("USD" to "1")
}

// Maps a Western, Arabic-Indic or Extended Arabic-Indic digit to its ASCII digit; a digit's value is its offset.
private fun Char.asciiDigit(): Char? = listOf('0', '٠', '۰')
    .firstNotNullOfOrNull { zero -> if (this in zero..zero + 9) '0' + (this - zero) else null }
