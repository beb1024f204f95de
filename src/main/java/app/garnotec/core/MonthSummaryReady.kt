/*
 * Result variant that carries a completed month summary.
 */
package app.garnotec.core

data class MonthSummaryReady(
    val summary: MonthSummary,
) : MonthSummaryResult
