/*
 * A single SpendingProgress value of type Same, with no fields.
 */
package app.garnotec.core

data object Same : SpendingProgress
