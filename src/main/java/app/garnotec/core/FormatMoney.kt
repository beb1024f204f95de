package app.garnotec.core

/**
 * Formats an amount with its currency symbol. The figure is wrapped in left-to-right isolates;
 * Arabic puts the symbol after the figure, other languages put the sign and symbol before it.
 */
fun formatMoney(minor: Long, currency: String, symbol: String, language: String, signed: Boolean): String {
    // The sign is removed and rebuilt so that outside Arabic it can sit before the symbol, outside
    // the isolate.
    val magnitude = formatAmount(minor, currency).removePrefix("-")
    // A figure formatted as "0" never gets a sign, even when signed is true.
    val sign = if (magnitude == "0") "" else if (minor < 0) MINUS else if (signed) "+" else ""
    return if (language == "ar") {
        "$LRI$sign$magnitude$PDI $symbol"
    } else {
        // Symbols with letters get a space, as in "USD 5"; "$5" gets none.
        val gap = if (symbol.any { it in 'A'..'Z' || it in 'a'..'z' }) " " else ""
        "$sign$symbol$gap$LRI$magnitude$PDI"
    }
}

// Arabic uses the Arabic percent sign.
fun formatPercent(percent: Int, language: String): String = if (language == "ar") "$percent\u066a" else "$percent%"

private const val LRI = "\u2066" // LEFT-TO-RIGHT ISOLATE
private const val PDI = "\u2069" // POP DIRECTIONAL ISOLATE
private const val MINUS = "\u2212" // U+2212 MINUS SIGN
