package app.garnotec.android.ui.launch

/** One row of the launch Currency picker — code, symbol and name. */
internal class CurrencyRow(val code: String, val symbol: String, val name: String)
