package app.garnotec.android.data

/** The two book types; [raw] is the stored value. */
enum class BookType(val raw: String) {
    /**
     * Match stored values against raw, not name; they differ in case.
     */
    HOME("home"),
    SHOP("shop"),
}
