/*
 * Carries a finished CategoryBreakdown as the successful case of CategoryBreakdownResult.
 */
package app.garnotec.core

data class CategoryBreakdownReady(val breakdown: CategoryBreakdown) : CategoryBreakdownResult
