/*
 * Pins the strings formatAmount, formatMoney and formatPercent give: comma grouping, zero decimals
 * dropped, each currency's display decimals, and for money a figure inside Unicode isolate marks
 * with sign and symbol placed by language.
 */
package app.garnotec.core

import org.junit.Assert.assertEquals
import org.junit.Test

class MoneyFormatTest {
    @Test
    fun amountsAreGroupedAndCutToDisplayDecimals() {
        assertEquals("1,234,567.89", formatAmount(123456789, "USD"))
        assertEquals("1,500", formatAmount(150000, "USD"))
        assertEquals("-0.05", formatAmount(-5, "USD"))
        assertEquals("0.005", formatAmount(5, "JOD"))
        // IQD stores three minor digits but shows none.
        assertEquals("1,234", formatAmount(1234567, "IQD"))
        // IQD cuts rather than rounds, as 1234.567 shows as 1,234, and -0.4 cut to 0 loses its
        // sign.
        assertEquals("0", formatAmount(-400, "IQD"))
    }

    @Test(expected = IllegalArgumentException::class)
    fun unknownCurrencyCannotBeFormatted() {
        formatAmount(100, "XXX")
    }

    @Test
    fun arabicPutsTheSymbolAfterTheIsolatedFigure() {
        assertEquals("\u2066+1,500\u2069 ج.م", formatMoney(150000, "EGP", "ج.م", "ar", signed = true))
        assertEquals("\u2066\u22122.50\u2069 $", formatMoney(-250, "USD", "$", "ar", signed = false))
        assertEquals("25\u066a", formatPercent(25, "ar"))
    }

    @Test
    fun englishPutsSignAndSymbolBeforeTheFigure() {
        assertEquals("\u2212$\u20661,500\u2069", formatMoney(-150000, "USD", "$", "en", signed = false))
        assertEquals("+USD \u20665\u2069", formatMoney(500, "USD", "USD", "en", signed = true))
        // Zero gets no plus sign even when signed is true.
        assertEquals("$\u20660\u2069", formatMoney(0, "USD", "$", "en", signed = true))
        assertEquals("25%", formatPercent(25, "en"))
    }
}
