package app.garnotec.android.ui.activity

/** One fact shown in a sheet: its id, a label and its value. */
data class SheetFact(val id: String, val label: String, val value: String)
