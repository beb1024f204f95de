package app.garnotec.core

/** CLDR plural categories, each with its raw keyword. */
enum class CountForm(val raw: String) {
    /**
     * raw is the lowercase keyword; only the constant names are capitalised.
     */
    None("none"),
    One("one"),
    Two("two"),
    Few("few"),
    Many("many"),
}
