package app.garnotec.core

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

/** A rate is digits with an optional decimal fraction, e.g. "0.92". */
private val rateShape = Regex("[0-9]+(\\.[0-9]+)?")

/**
 * Sums balances in the base currency using rates per USD. Conversion runs
 * in BigDecimal; each converted amount is rounded (HALF_UP) to base-currency
 * minor units. A currency without a rate is a MissingRate error, never a zero.
 */
fun baseCurrencyTotal(
    base: String,
    ratesPerUSD: Map<String, String>,
    balances: List<Balance>,
): ConversionResult {
    // Every code, base included, must be known. Sorting makes the reported missing code the lowest
    // one.
    for (code in (balances.map { it.currency } + base).toSet().sorted()) {
        if (Currencies.find(code) == null) return ConversionResult.MissingRate(code)
    }
    // The base rate is only needed when some balance is in another currency.
    val foreign = balances.map { it.currency }.filter { it != base }.toSet()
    val resolved = LinkedHashMap<String, ResolvedCurrency>()
    // When every balance is in the base currency, no rates are read at all.
    for (code in (if (foreign.isNotEmpty()) foreign + base else foreign).sorted()) {
        val currency = Currencies.find(code)
        val rate = ratesPerUSD[code]
        if (currency == null || rate == null) return ConversionResult.MissingRate(code)
        // A rate that is present but malformed or non-positive reports InvalidRate, not
        // MissingRate.
        val parsed = parseRate(rate) ?: return ConversionResult.InvalidRate(code)
        resolved[code] = ResolvedCurrency(parsed, BigDecimal.TEN.pow(currency.exponent))
    }

    var total = 0L
    for (balance in balances) {
        val inBase = if (balance.currency == base) {
            balance.minor
        } else {
            val to = resolved[base] ?: return ConversionResult.MissingRate(base)
            val from = resolved[balance.currency] ?: return ConversionResult.MissingRate(balance.currency)
            convertToBase(balance.minor, from, to) ?: return ConversionResult.Overflow
        }
        total = try {
            // addExact throws instead of wrapping, so an overflowing sum becomes Overflow.
            Math.addExact(total, inBase)
        } catch (e: ArithmeticException) {
            return ConversionResult.Overflow
        }
    }
    return ConversionResult.Ok(total)
}

/** A positive, well-formed rate of at most 32 characters; null otherwise. */
fun parseRate(text: String): BigDecimal? {
    // The length is checked before the regex runs.
    if (text.length > MAX_RATE_LENGTH || !rateShape.matches(text)) return null
    return BigDecimal(text).takeIf { it.signum() > 0 }
}

/** amount_from → USD → amount_base; null when the result overflows Long of
 *  base-currency minor units. */
private fun convertToBase(
    minor: Long,
    from: ResolvedCurrency,
    to: ResolvedCurrency,
): Long? {
    // Multiplying before dividing keeps precision. For example, 1000 minor units of a 2-decimal
    // currency at rate 0.92 into a 0-decimal currency at rate 150 gives 1000·150·1 / (0.92·100) ≈
    // 1630.43, which rounds to 1630.
    val result = BigDecimal(minor)
        .multiply(to.rate)
        .multiply(to.scale)
        .divide(from.rate.multiply(from.scale), MathContext.DECIMAL128)
        .setScale(0, RoundingMode.HALF_UP)
    // The range is checked first, so overflow returns null instead of longValueExact throwing.
    if (result < BigDecimal(Long.MIN_VALUE) || result > BigDecimal(Long.MAX_VALUE)) return null
    return result.longValueExact()
}
