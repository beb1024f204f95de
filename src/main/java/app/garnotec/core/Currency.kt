/*
 * Holds a fixed table of supported currencies, each giving the minor-unit digits used in storage
 * and the digits shown, and looks an entry up by its code.
 */
package app.garnotec.core

/** `exponent` is the number of minor-unit digits in storage; `displayDecimals` is how many are shown. */
data class Currency(
    val code: String,
    val exponent: Int,
    val displayDecimals: Int,
)

object Currencies {
    /**
     * Kept in alphabetical code order; storage and shown digits can differ, such as IDR storing 2
     * minor digits but showing 0.
     */
    val all: List<Currency> = listOf(
        Currency("AED", 2, 2),
        Currency("BDT", 2, 2),
        Currency("BHD", 3, 3),
        Currency("DJF", 0, 0),
        Currency("DZD", 2, 2),
        Currency("EGP", 2, 2),
        Currency("EUR", 2, 2),
        Currency("IDR", 2, 0),
        Currency("ILS", 2, 2),
        Currency("IQD", 3, 0),
        Currency("JOD", 3, 3),
        Currency("KMF", 0, 0),
        Currency("KWD", 3, 3),
        Currency("LBP", 2, 0),
        Currency("LYD", 3, 3),
        Currency("MAD", 2, 2),
        Currency("MRU", 2, 2),
        Currency("OMR", 3, 3),
        Currency("PKR", 2, 2),
        Currency("QAR", 2, 2),
        Currency("SAR", 2, 2),
        Currency("SDG", 2, 2),
        Currency("SOS", 2, 2),
        Currency("SYP", 2, 0),
        Currency("TND", 3, 3),
        Currency("TRY", 2, 2),
        Currency("USD", 2, 2),
        Currency("YER", 2, 2),
    )

    /**
     * Linear scan with an exact, case-sensitive match, so an unknown or differently cased code
     * returns null.
     */
    fun find(code: String): Currency? = all.firstOrNull { it.code == code }
}
