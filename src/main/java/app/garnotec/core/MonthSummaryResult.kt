/*
 * Sealed result type for month summaries; MonthSummaryReady carries a finished summary.
 */
package app.garnotec.core

sealed interface MonthSummaryResult
