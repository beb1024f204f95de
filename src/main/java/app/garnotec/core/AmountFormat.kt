package app.garnotec.core

/**
 * Formats a minor-unit amount for display. The whole part is grouped with
 * commas (`1,234,567`); the fraction is cut to the currency's display
 * decimals and left out when it is all zeros.
 *
 * The sign is carried by the amount (negative renders with a leading "-").
 */
fun formatAmount(minor: Long, currency: String): String {
    val info = requireNotNull(Currencies.find(currency)) { "unknown currency: $currency" }
    val sign = if (minor < 0) "-" else ""
    // Padding to at least exponent + 1 digits keeps one whole digit: 5 with exponent 2 becomes
    // "005", giving whole "0" and fraction "05".
    val digits = minor.toString().removePrefix("-").padStart(info.exponent + 1, '0')
    val whole = digits.dropLast(info.exponent).grouped()
    // Extra fraction digits are cut off, not rounded.
    val fraction = digits.takeLast(info.exponent).take(info.displayDecimals)
    // An amount that displays as zero is never negatively signed.
    val wholeIsZero = whole.all { it == '0' }
    val fractionIsZero = fraction.all { it == '0' }
    val signPrefix = if (wholeIsZero && fractionIsZero) "" else sign
    val decimalTail = if (fractionIsZero) "" else ".$fraction"
    return signPrefix + whole + decimalTail
}

/**
 * Reversing makes the groups of three count from the right: "1234567" becomes "1,234,567".
 */
private fun String.grouped(): String =
    reversed().chunked(3).joinToString(",").reversed()
