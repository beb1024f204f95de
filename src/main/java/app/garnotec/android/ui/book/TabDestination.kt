package app.garnotec.android.ui.book

import app.garnotec.android.ui.cheques.ChequeFilter

/**
 * What a bottom-tab tap lands on: the cheques filter, whether debts scroll to what is owed,
 * and the callbacks that open the debts and cheques tabs.
 */
internal class TabDestination(
  val chequesFilter: ChequeFilter,
  val scrollsToOwing: Boolean,
  val onOpenDebts: (Boolean) -> Unit,
  val onOpenCheques: (ChequeFilter) -> Unit,
)
