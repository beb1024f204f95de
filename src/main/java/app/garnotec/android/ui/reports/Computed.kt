package app.garnotec.android.ui.reports

/** The result of one reports computation. */
internal class Computed(val model: ReportsModel?)
