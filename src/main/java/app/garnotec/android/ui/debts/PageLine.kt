package app.garnotec.android.ui.debts

/** Short failure notices the page can report. */
internal enum class PageLine { DELETE_BLOCKED, ACTION_FAILED }
