package app.garnotec.android.ui.debts

/** Direction of a history row: money coming in, money going out, or neither. */
enum class HistorySign { IN, OUT, NONE }
