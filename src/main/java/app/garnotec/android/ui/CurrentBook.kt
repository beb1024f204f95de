package app.garnotec.android.ui

import app.garnotec.android.data.Book

// The book currently open, if any.
internal data class CurrentBook(
    val book: Book?,
)
