package app.garnotec.android.ui.shop

/** The screen's reading for a figure: a gain, a loss, or neither. */
enum class Verdict {
    PROFIT,
    LOSS,
    /**
     * Chosen when profit is exactly zero but income or expense exists.
     */
    EVEN,
}
