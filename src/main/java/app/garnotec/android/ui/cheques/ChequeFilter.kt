package app.garnotec.android.ui.cheques

/** Which cheques the list shows - all, received or written. */
enum class ChequeFilter {
    ALL,
    IN,
    OUT;

    /**
     * Directions other than "received" or "written" show only under ALL.
     */
    fun accepts(direction: String): Boolean = when (this) {
        ALL -> true
        IN -> direction == "received"
        OUT -> direction == "written"
    }
}
