package app.garnotec.android.ui.book

/** The tabs of the book. */
enum class BookTab { HOME, DEBTS, CHEQUES, REPORTS }
