package app.garnotec.android.data

import java.text.BreakIterator
import java.util.Locale

/** Display-name → storage form. Leading/trailing whitespace, NBSP and other
 *  Unicode separators are invisible in rendered text, so they are trimmed and
 *  interior runs collapsed to one ASCII space — what duplicate detection
 *  compares must match what the user sees. */
private val WHITESPACE_RUN = Regex("[\\s\\p{Z}]+")

fun cleanPersonName(raw: String): String = raw.trim().replace(WHITESPACE_RUN, " ")

private const val MAX_NAME_LENGTH = 60

private fun graphemeCount(text: String): Int {
    val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
    iterator.setText(text)
    var count = 0
    // Each next() moves to the boundary after one grapheme until DONE, so "" counts 0 and a
    // multi-codepoint emoji counts 1.
    while (iterator.next() != BreakIterator.DONE) count++
    return count
}

/** Stored (cleaned) name is usable: non-empty and within the 60-character cap,
 *  counted as graphemes — UTF-16 length would double-count emoji and other
 *  multi-unit characters. */
fun isValidPersonName(clean: String): Boolean =
    clean.isNotEmpty() && graphemeCount(clean) <= MAX_NAME_LENGTH

/** Duplicate-detection key — lowercased after cleaning, so "  Sara  " matches
 *  "sara". */
fun personNameKey(raw: String): String = cleanPersonName(raw).lowercase()
