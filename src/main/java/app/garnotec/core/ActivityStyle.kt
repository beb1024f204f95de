package app.garnotec.core

/**
 * raw is a short lowercase text form for each style.
 */
enum class ActivityStyle(val raw: String) {
    /** Money arrived. */
    MONEY_IN("in"),

    /** Money left. */
    MONEY_OUT("out"),

    /** No category line. */
    NEUTRAL("neutral"),
}
