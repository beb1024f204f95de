/*
 * Builds two-line ledger entries for debts, credit sales and purchases, repayments, cleared
 * cheques and cheque reversals, returning Posted or Rejected. Each builder first checks the kind,
 * then commonError (amount, person, currency), then its own account rules, and rejects on the
 * first failure. Every built entry holds legs in one currency that sum to zero. Accounts are
 * "cash", "bank", or a "receivable:", "payable:", "income:" or "expense:" prefix joined to an id.
 * A reversal negates every leg of an earlier cleared entry.
 */
package app.garnotec.core

/** Builds one debt-layer entry from validated input. [categoryId] is required
 *  exactly when the kind carries income or expense. */
@Suppress("ReturnCount") fun debtEntry(
    id: String, kind: EntryKind, personId: String,
    amountMinor: Long, currency: String, moneyAccount: String? = null, categoryId: String? = null,
): PostingResult {
    fun line(lineCurrency: String, account: String, minor: Long) = EntryLine(account, lineCurrency, minor)

    // Debt kinds move money through cash or bank and take no category; credit kinds book against a
    // category and take no money account.
    val debtKinds =
        kind == EntryKind.DEBT_GIVEN || kind == EntryKind.DEBT_RECEIVED
    val creditKinds =
        kind == EntryKind.CREDIT_SALE || kind == EntryKind.CREDIT_PURCHASE
    if (!debtKinds && !creditKinds) {
        return Rejected(PostingError.WRONG_KIND)
    }
    // Checks run in order amount, person, currency, so amount 0 with an empty person id yields
    // AMOUNT_NOT_POSITIVE.
    commonError(personId, amountMinor, currency)?.let {
        return Rejected(it)
    }
    if (debtKinds) {
        if (categoryId != null) {
            return Rejected(PostingError.UNEXPECTED_CATEGORY)
        }
        // Only "cash" or "bank" pass; null gives MISSING_MONEY_ACCOUNT and any other string gives
        // INVALID_MONEY_ACCOUNT.
        val place = moneyPlace(moneyAccount)
            ?: return Rejected(moneyPlaceError(moneyAccount))
        val given = kind == EntryKind.DEBT_GIVEN
        val person =
            if (given) "receivable:$personId" else "payable:$personId"
        // Given 500 from cash: receivable:p +500, cash -500; received 500 into cash: cash +500,
        // payable:p -500.
        val lines = if (given) {
            listOf(
                line(currency, person, amountMinor),
                line(currency, place, -amountMinor),
            )
        } else {
            listOf(
                line(currency, place, amountMinor),
                line(currency, person, -amountMinor),
            )
        }
        return Posted(
            Entry(id, kind.raw, lines),
        )
    }
    if (moneyAccount != null) {
        return Rejected(PostingError.UNEXPECTED_MONEY_ACCOUNT)
    }
    // An empty category is treated like null.
    if (categoryId.isNullOrEmpty()) {
        return Rejected(PostingError.MISSING_CATEGORY)
    }
    val sale = kind == EntryKind.CREDIT_SALE
    // A sale of 200 posts receivable:p +200 and income:c -200; a purchase posts expense:c +200 and
    // payable:p -200.
    val legs = if (sale) {
        listOf(
            line(currency, "receivable:$personId", amountMinor),
            line(currency, "income:$categoryId", -amountMinor),
        )
    } else {
        listOf(
            line(currency, "expense:$categoryId", amountMinor),
            line(currency, "payable:$personId", -amountMinor),
        )
    }
    return Posted(
        Entry(id, kind.raw, legs),
    )
}

private fun moneyPlace(account: String?): String? = when (account) {
    "cash", "bank" -> account
    else -> null
}

private fun moneyPlaceError(account: String?): PostingError = if (account == null) {
    PostingError.MISSING_MONEY_ACCOUNT
} else {
    PostingError.INVALID_MONEY_ACCOUNT
}

/** A repayment: money and the person's balance move against each other. */
@Suppress("ReturnCount") fun repaymentEntry(
    id: String, kind: EntryKind, personId: String,
    amountMinor: Long, currency: String, moneyAccount: String,
): PostingResult {
    if (kind != EntryKind.DEBT_REPAID_IN && kind != EntryKind.DEBT_REPAID_OUT) {
        return Rejected(PostingError.WRONG_KIND)
    }
    commonError(personId, amountMinor, currency)?.let {
        return Rejected(it)
    }
    val place = moneyPlace(moneyAccount)
        ?: return Rejected(moneyPlaceError(moneyAccount))
    val received = kind == EntryKind.DEBT_REPAID_IN
    // Repaid in 300 to bank: bank +300, receivable:p -300; repaid out: payable:p +300, bank -300,
    // with the positive leg listed first.
    val moneyLeg =
        EntryLine(place, currency, if (received) amountMinor else -amountMinor)
    val personLeg = if (received) {
        EntryLine("receivable:$personId", currency, -amountMinor)
    } else {
        EntryLine("payable:$personId", currency, amountMinor)
    }
    val lines =
        if (received) listOf(moneyLeg, personLeg) else listOf(personLeg, moneyLeg)
    return Posted(
        Entry(id, kind.raw, lines),
    )
}

// ----- Cheques -----

/** The real movement: money reaches (or leaves) the bank when the cheque clears. */
fun chequeClearedEntry(
    id: String, direction: ChequeDirection, personId: String,
    amountMinor: Long, currency: String,
    categoryId: String? = null,
): PostingResult {
    commonError(personId, amountMinor, currency)?.let {
        return Rejected(it)
    }
    // A non-null category books the bank leg against income or expense, and an empty one is
    // rejected. The person id is still checked by commonError even though this path does not use
    // it.
    if (categoryId != null) {
        if (categoryId.isEmpty()) {
            return Rejected(PostingError.MISSING_CATEGORY)
        }
        val lines = when (direction) {
            ChequeDirection.RECEIVED -> listOf(
                EntryLine("bank", currency, amountMinor),
                EntryLine("income:$categoryId", currency, -amountMinor),
            )
            ChequeDirection.WRITTEN -> listOf(
                EntryLine("expense:$categoryId", currency, amountMinor),
                EntryLine("bank", currency, -amountMinor),
            )
        }
        // With a category the bank leg is booked against income or expense.
        return Posted(
            Entry(id, EntryKind.CHEQUE_CLEARED.raw, lines),
        )
    }
    // With no category the bank leg settles the person's receivable or payable instead.
    val lines = when (direction) {
        ChequeDirection.RECEIVED -> listOf(
            EntryLine("bank", currency, amountMinor), // money in
            EntryLine("receivable:$personId", currency, -amountMinor),
        )
        ChequeDirection.WRITTEN -> listOf(
            EntryLine("payable:$personId", currency, amountMinor),
            EntryLine("bank", currency, -amountMinor), // money out
        )
    }
    return Posted(
        Entry(id, EntryKind.CHEQUE_CLEARED.raw, lines),
    )
}

/**
 * A cheque that should never have cleared: the exact reverse of the entry it
 * cancels.
 */
@Suppress("ReturnCount") fun chequeReversedEntry(id: String, cleared: Entry): PostingResult {
    if (cleared.kind != EntryKind.CHEQUE_CLEARED.raw) {
        return Rejected(PostingError.WRONG_KIND)
    }
    // The source entry must pass validateEntry before it is reversed.
    if (validateEntry(cleared) != null) {
        return Rejected(PostingError.INVALID_CLEARED_ENTRY)
    }
    // A leg of Long.MIN_VALUE cannot be negated, so such an entry is rejected.
    if (cleared.lines.any { it.minor == Long.MIN_VALUE }) {
        return Rejected(PostingError.INVALID_CLEARED_ENTRY)
    }
    // Each leg keeps its account and currency with its sign flipped, so bank +500 becomes bank
    // -500.
    return Posted(
        Entry(
            id,
            EntryKind.CHEQUE_REVERSED.raw,
            cleared.lines.map { EntryLine(it.account, it.currency, -it.minor) },
        ),
    )
}

// ----- Shared checks -----

@Suppress("ReturnCount") private fun commonError(
    personId: String,
    amountMinor: Long,
    currency: String,
): PostingError? {
    // Rejecting zero and negatives keeps every leg's magnitude positive.
    if (amountMinor <= 0) {
        return PostingError.AMOUNT_NOT_POSITIVE
    }
    if (personId.isEmpty()) {
        return PostingError.EMPTY_PERSON_ID
    }
    if (Currencies.find(currency) == null) {
        return PostingError.UNKNOWN_CURRENCY
    }
    return null
}
