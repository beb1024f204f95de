package app.garnotec.android.ui.debts

/** Short failure notices the page can report. */
private enum class PageLine { DELETE_BLOCKED, ACTION_FAILED }
