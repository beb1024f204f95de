/*
 * Holds a kind string with an optional category id and money account.
 */
package app.garnotec.android.data

data class LastDebtChoice(val kind: String, val categoryId: String?, val moneyAccount: String?)
