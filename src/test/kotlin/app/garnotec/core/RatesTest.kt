/*
 * Tests parseUserRate, which turns typed rates into plain decimal text or null, effectiveRates,
 * which merges fetched and typed rates, and baseCurrencyTotal, which sums balances into one
 * currency through per-USD rates and names the cause of a failure.
 */
package app.garnotec.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RatesTest {
    @Test
    fun typedRatesAreNormalisedFromAnyDigits() {
        assertEquals("0.5", parseUserRate("٠٫٥٠٠"))
        assertEquals("12", parseUserRate("۱۲"))
        // No-break and plain spaces are trimmed, and leading and trailing zeros dropped.
        assertEquals("7.25", parseUserRate("\u00A0 007.250 "))
    }

    @Test
    fun unusableTypedRatesAreRejected() {
        assertNull(parseUserRate("1.2٫3"))
        assertNull(parseUserRate("1e3"))
        assertNull(parseUserRate("0.000"))
        assertNull(parseUserRate("1".repeat(33)))
    }

    @Test
    fun effectiveRatesPreferValidOverridesAndPinUsd() {
        // Negative AED and unknown XXX are dropped, unparseable SAR keeps the fetched 3.75, typed
        // EUR wins, and USD is fixed at 1 over the fetched 1.1.
        val fetched = mapOf("EUR" to "0.9", "SAR" to "3.75", "AED" to "-1", "XXX" to "2", "USD" to "1.1")
        val user = mapOf("EUR" to "٠٫٩٥", "SAR" to "abc", "JOD" to "0.71")
        assertEquals(
            mapOf("EUR" to "0.95", "SAR" to "3.75", "JOD" to "0.71", "USD" to "1"),
            effectiveRates(fetched, user),
        )
    }

    @Test
    fun baseTotalsConvertThroughUsdAndRoundHalfUp() {
        // 10.00 EUR at 0.92 per USD into DJF at 150 per USD is 1630.43 DJF.
        val rates = mapOf("EUR" to "0.92", "DJF" to "150")
        // DJF counts whole units here: 1630.43 rounds to 1630, plus 5 gives 1635.
        assertEquals(
            ConversionResult.Ok(1635),
            baseCurrencyTotal("DJF", rates, listOf(Balance("EUR", 1000), Balance("DJF", 5))),
        )
        // Balances all in the base need no rates.
        assertEquals(ConversionResult.Ok(12), baseCurrencyTotal("USD", emptyMap(), listOf(Balance("USD", 5), Balance("USD", 7))))
    }

    @Test
    fun baseTotalsReportWhyTheyFail() {
        val usd = mapOf("USD" to "1")
        assertEquals(ConversionResult.MissingRate("EUR"), baseCurrencyTotal("USD", usd, listOf(Balance("EUR", 5))))
        assertEquals(ConversionResult.MissingRate("XXX"), baseCurrencyTotal("USD", usd, listOf(Balance("XXX", 5))))
        // A rate of 0 is reported as invalid rather than missing.
        assertEquals(
            ConversionResult.InvalidRate("EUR"),
            baseCurrencyTotal("USD", usd + ("EUR" to "0"), listOf(Balance("EUR", 5))),
        )
        assertEquals(
            ConversionResult.Overflow,
            baseCurrencyTotal("USD", usd, listOf(Balance("USD", Long.MAX_VALUE), Balance("USD", 1))),
        )
    }
}
