package app.garnotec.android.ui.reports

/** Which values a reports chart plots. */
enum class ChartKind { IN_OUT, PROFIT, KEPT }
