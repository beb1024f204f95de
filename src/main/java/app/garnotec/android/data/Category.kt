package app.garnotec.android.data

// A category taxonomy entry.
data class Category(
    val id: String,
    val key: String,
    val direction: String,
    val sort: Int,
    val name: String? = null,
    val isRemoved: Boolean = false
)
