package app.garnotec.android.ui.debts

/** The direction, kind and category a new debt starts with. */
data class DebtDefaults(val direction: DebtDirection, val what: DebtFor, val categoryId: String?)
