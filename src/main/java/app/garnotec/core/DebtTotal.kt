package app.garnotec.core

/** One side's base-currency total. [isConverted] is true when any line is
 *  in a currency other than the base currency. */
data class DebtTotal(val personCount: Int, val total: ConversionResult, val isConverted: Boolean)
