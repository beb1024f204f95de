/*
 * Checks the pad's amount text rules. appendDigit adds a key within a thirteen-digit limit and the
 * currency's decimal count. amountMinor turns the text into minor units, or into null when the
 * text is not a positive, well-formed amount.
 */
package app.garnotec.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AmountInputTest {
    @Test
    fun digitsReplaceALoneZeroAndStopAtThirteen() {
        assertEquals("7", appendDigit("0", "7", 2))
        assertEquals("127", appendDigit("12", "7", 2))
        assertEquals("1234567890123", appendDigit("1234567890123", "4", 2))
        // An unknown key such as x leaves the text as it was.
        assertEquals("12", appendDigit("12", "x", 2))
    }

    @Test
    fun pointAndDecimalsFollowTheCurrency() {
        assertEquals("0.", appendDigit("", ".", 2))
        assertEquals("5", appendDigit("5", ".", 0))
        assertEquals("5.2", appendDigit("5.2", ".", 2))
        assertEquals("5.25", appendDigit("5.25", "9", 2))
        assertEquals("5.259", appendDigit("5.25", "9", 3))
        assertEquals("5.2", appendDigit("5.25", "⌫", 2))
    }

    @Test
    fun amountMinorScalesToMinorUnits() {
        assertEquals(1250L, amountMinor("12.5", 2))
        // A trailing point counts as no decimals, so 5. at two decimals is 500.
        assertEquals(500L, amountMinor("5.", 2))
        assertEquals(7L, amountMinor("7", 0))
    }

    @Test
    fun amountMinorRejectsZeroAndMalformedText() {
        assertNull(amountMinor("0.00", 2))
        assertNull(amountMinor("1.234", 2))
        assertNull(amountMinor("1.2.3", 2))
        assertNull(amountMinor(".5", 2))
        assertNull(amountMinor("١٢", 2))
    }
}
