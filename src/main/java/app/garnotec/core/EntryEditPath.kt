package app.garnotec.core

/** The path an entry is edited through, with its raw name. */
enum class EntryEditPath(val raw: String) {
    /**
     * The raw names, not the constant names, identify each path.
     */
    MONEY("money"),
    /**
     * This shares its raw name with EntryKind.TRANSFER; no other path does.
     */
    TRANSFER("transfer"),
    OWNER("owner"),
    DEBT("debt"),
    PAYMENT("payment"),
    CHEQUE("cheque")
}
