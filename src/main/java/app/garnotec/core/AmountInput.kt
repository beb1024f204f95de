/*
 * Turns keypad presses into a decimal string and parses that string into positive minor units;
 * both sides share MAX_INTEGER_DIGITS, so the whole part that can be typed is also the longest
 * that parses.
 */
package app.garnotec.core

/** Pure calculator-style keypad input: the result is always a clean decimal string. */
private const val MAX_INTEGER_DIGITS = 13

fun appendDigit(current: String, key: String, decimals: Int): String =
    when (key) {
        "⌫" -> current.dropLast(1)
        "." ->
            if (decimals == 0 || current.contains('.')) {
                current
            } else if (current.isEmpty()) {
                "0."
            } else {
                "$current."
            }
        else ->
            if (key.length == 1 && key[0] in '0'..'9') {
                when {
                    // Once a point is present, digits only extend the fraction up to decimals
                    // places: "1.2" with decimals 2 takes "5" to give "1.25", then ignores more
                    // digits.
                    current.contains('.') ->
                        if (current.substringAfter('.').length < decimals) "$current$key" else current
                    // A lone zero is replaced, so "0" then "7" gives "7", not "07".
                    current == "0" -> key
                    else ->
                        if (current.length < MAX_INTEGER_DIGITS) "$current$key" else current
                }
            } else {
                current
            }
    }

/** Parses a decimal amount string into minor units; null when invalid or zero/negative. */
fun amountMinor(text: String, exponent: Int): Long? {
    val parts = text.split('.')
    if (parts.size > 2) return null
    val whole = parts[0]
    val fraction = parts.getOrElse(1) { "" }
    if (whole.isEmpty() || whole.length > MAX_INTEGER_DIGITS || !whole.isAsciiDigits()) return null
    if (fraction.length > exponent || !fraction.isAsciiDigits()) return null
    // The fraction is right-padded to exponent digits, so "12.5" with exponent 2 becomes 1250; a
    // zero result returns null.
    return (whole + fraction.padEnd(exponent, '0')).toLongOrNull()?.takeIf { it > 0 }
}

private fun String.isAsciiDigits(): Boolean = all { it in '0'..'9' }
