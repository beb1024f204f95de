/*
 * Carries a ConversionResult as the failed case of CategoryBreakdownResult.
 */
package app.garnotec.core

data class CategoryBreakdownFailed(val error: ConversionResult) : CategoryBreakdownResult
