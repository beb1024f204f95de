package app.garnotec.core

/** Money leaving the cash account or arriving in it. */
enum class MoneyDirection(val raw: String) {
    /**
     * These raw names match EntryKind's, so moneyEntry uses them directly as the kind.
     */
    MONEY_OUT("money_out"),
    MONEY_IN("money_in")
}
