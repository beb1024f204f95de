/*
 * A book row as BookRepository creates and reads it.
 */
package app.garnotec.android.data

/**
 * createBook stores its nameKey argument as name.
 */
data class Book(
    val id: String,
    val name: String,
    val type: BookType,
    val baseCurrency: String,
)
