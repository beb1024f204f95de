/*
 * Categories that tag each row of the Latest card for display.
 */
package app.garnotec.android.ui.home

internal enum class LatestType { INCOME, EXPENSE, WITHDRAWAL, CAPITAL, TRANSFER }
