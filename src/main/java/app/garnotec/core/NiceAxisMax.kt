/*
 * Picks a rounded chart axis maximum, returned in whole major currency units. The minor-unit peak
 * is divided by ten to the currency's exponent and rounded up. The result is the first value at or
 * above it from the sequence 1, 2, 5, then 1, 2, 2.5 and 5 times each power of ten.
 */
package app.garnotec.core

fun niceAxisMax(
    maxMinor: Long,
    currency: String,
): Long {
    val info = Currencies.find(currency) ?: return 10L
    if (maxMinor <= 0L) return 10L

    val scale =
        List(info.exponent) { 10L }.fold(1L) { product, value ->
            product * value
        }
    // Round up to whole major units before choosing a step.
    val major = (maxMinor / scale) + if (maxMinor % scale == 0L) 0L else 1L
    var magnitude = 1L
    while (true) {
        val candidates =
            if (magnitude >= 10L) {
                val five = magnitude * 5L
                listOf(magnitude, magnitude shl 1, five / 2L, five)
            } else {
                listOf(
                    magnitude,
                    magnitude shl 1,
                    magnitude * 5L,
                )
            }
        // For example, 12345 minor units with exponent 2 gives a major value of 124, and the
        // search returns 200.
        val niceMajor = candidates.firstOrNull { it >= major }
        if (niceMajor != null) return niceMajor
        // Stop before the next magnitude's candidates would overflow.
        if (magnitude > Long.MAX_VALUE / 50L) return Long.MAX_VALUE
        magnitude *= 10L
    }
}
