/*
 * Sealed outcome of building a category breakdown, implemented by the Ready and Failed cases.
 */
package app.garnotec.core

sealed interface CategoryBreakdownResult
