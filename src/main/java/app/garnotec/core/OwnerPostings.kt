package app.garnotec.core

/**
 * Records money the owner takes out: the money account down, `owner_withdrawals` up.
 */
fun withdrawalEntry(id: String, amountMinor: Long, currency: String, moneyAccount: String): PostingResult {
    val error = ownerPostingError(amountMinor, currency, listOf(moneyAccount))
    if (error != null) return Rejected(error)
    // The two lines cancel: for 500, -500 + 500 = 0.
    return Posted(
        Entry(
            id = id,
            kind = EntryKind.OWNER_WITHDRAWAL.raw,
            lines = listOf(
                EntryLine(moneyAccount, currency, -amountMinor),
                EntryLine("owner_withdrawals", currency, amountMinor)
            )
        )
    )
}

/**
 * Records money the owner puts in: the money account up, `owner_capital` credited —
 * growing what the owner has put in.
 */
fun ownerCapitalEntry(id: String, amountMinor: Long, currency: String, moneyAccount: String): PostingResult {
    val error = ownerPostingError(amountMinor, currency, listOf(moneyAccount))
    if (error != null) return Rejected(error)
    // The capital side takes the negative line, so the entry still nets to zero.
    return Posted(
        Entry(
            id = id,
            kind = EntryKind.OWNER_CAPITAL.raw,
            lines = listOf(
                EntryLine(moneyAccount, currency, amountMinor),
                EntryLine("owner_capital", currency, -amountMinor)
            )
        )
    )
}

/**
 * Records money moving between the owner's two places: the amount out of one and into
 * the other. The same place as both from and to is rejected.
 */
fun transferEntry(
    id: String,
    amountMinor: Long,
    currency: String,
    fromAccount: String,
    toAccount: String
): PostingResult {
    val error = ownerPostingError(amountMinor, currency, listOf(fromAccount, toAccount))
    if (error != null) return Rejected(error)
    // This runs after the shared checks, so a pair like "cash" to "cash" is refused here, while an
    // invalid place is reported as INVALID_MONEY_ACCOUNT first.
    if (fromAccount == toAccount) return Rejected(PostingError.SAME_PLACE)
    return Posted(
        Entry(
            id = id,
            kind = EntryKind.TRANSFER.raw,
            lines = listOf(
                EntryLine(fromAccount, currency, -amountMinor),
                EntryLine(toAccount, currency, amountMinor)
            )
        )
    )
}

/**
 * The checks every owner-movement posting shares: the amount, the currency, the named
 * places (each must be cash or bank).
 */
private fun ownerPostingError(
    amountMinor: Long,
    currency: String,
    places: List<String>
): PostingError? = when {
    // The first failing check wins. A zero or negative amount is reported even when the currency
    // and places are also bad.
    amountMinor <= 0 -> PostingError.AMOUNT_NOT_POSITIVE
    Currencies.find(currency) == null -> PostingError.UNKNOWN_CURRENCY
    // Only the exact strings "cash" and "bank" pass.
    places.any { it != "cash" && it != "bank" } -> PostingError.INVALID_MONEY_ACCOUNT
    else -> null
}
