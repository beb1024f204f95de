/*
 * Folds text into a stable search form: each code point goes through foldedCodePoint, and
 * whitespace runs collapse to single spaces with none at either end. amountWord reuses that
 * folding, then strips digit-group separators and checks for a plain ASCII decimal.
 */
package app.garnotec.core

import java.util.Locale

/**
 * Deterministic text and ASCII amount-search normalization.
 */

fun normalizeSearchText(text: String): String {
    val output = StringBuilder()
    // Defers the separator until a visible character follows, so "  a \t b " becomes "a b".
    var pendingSpace = false

    for (codePoint in text.codePoints().toArray()) {
        val replacement = foldedCodePoint(codePoint)
        when {
            replacement == " " -> pendingSpace = true
            // A dropped code point leaves pendingSpace alone, so letters around it stay joined.
            replacement.isEmpty() -> Unit
            else -> {
                if (pendingSpace && output.isNotEmpty()) output.append(' ')
                output.append(replacement)
                pendingSpace = false
            }
        }
    }

    return output.toString()
}

/**
 * Returns canonical ASCII `digits` or `digits.digits`; rejects malformed, empty, exponent, and multi-point inputs.
 */
fun amountWord(word: String): String? {
    val canonical = normalizeSearchText(word)
        .filterNot { it == ',' || it == '\u066C' }
        .map { if (it == ARABIC_DECIMAL_SEPARATOR) '.' else it }
        .joinToString("")
    // For example, "1,234.50" becomes "1234.50" and is accepted, while "1.2.3", ".5" and "1e5"
    // return null.
    val parts = canonical.split(".")
    val whole = parts[0]
    val fraction = if (parts.size == 2) parts[1] else ""
    return if (
        parts.size <= 2 &&
        whole.isNotEmpty() &&
        whole.isAsciiDigits() &&
        fraction.isAsciiDigits()
    ) {
        canonical
    } else {
        null
    }
}

private fun String.isAsciiDigits(): Boolean = all { it in '0'..'9' }

private fun foldedCodePoint(codePoint: Int): String {
    // The listed code points fold to nothing.
    if (codePoint in 0x064B..0x065F || codePoint == 0x0670 || codePoint == 0x0640) return ""
    if (codePoint == 0x0622 || codePoint == 0x0623 || codePoint == 0x0625 || codePoint == 0x0671) {
        return "\u0627"
    }

    return when (codePoint) {
        0x0649, 0x0626, 0x06CC, 0x06D2 -> "\u064A"
        0x0629, 0x06D5, 0x06C1 -> "\u0647"
        0x06A9 -> "\u0643"
        0x0624 -> "\u0648"
        in 0x0660..0x0669 -> (codePoint - 0x0660).toString()
        in 0x06F0..0x06F9 -> (codePoint - 0x06F0).toString()
        // These four whitespace code points all fold to " ", which feeds pendingSpace.
        0x20, 0x09, 0x0A, 0x0D -> " "
        else -> String(Character.toChars(codePoint)).lowercase(Locale.ROOT)
    }
}
