/*
 * Carries the conversion error when the shown month's figures cannot be converted.
 */
package app.garnotec.core

data class MonthSummaryFailed(
    val error: ConversionResult,
) : MonthSummaryResult
