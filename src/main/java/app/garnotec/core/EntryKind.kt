/*
 * Names each entry kind with the raw string that entries store, and validateEntry returns
 * UnknownKind for any other kind.
 */
package app.garnotec.core

/** Which kind of entry this is. */
enum class EntryKind(val raw: String) {
    /**
     * moneyEntry stores MoneyDirection raw names as kinds, so these two spellings must stay equal.
     */
    MONEY_OUT("money_out"),
    MONEY_IN("money_in"),
    TRANSFER("transfer"),
    EXCHANGE("exchange"),
    DEBT_GIVEN("debt_given"),
    DEBT_RECEIVED("debt_received"),
    CREDIT_SALE("credit_sale"),
    CREDIT_PURCHASE("credit_purchase"),
    DEBT_REPAID_IN("debt_repaid_in"),
    DEBT_REPAID_OUT("debt_repaid_out"),
    CHEQUE_CLEARED("cheque_cleared"),
    CHEQUE_REVERSED("cheque_reversed"),
    OWNER_WITHDRAWAL("owner_withdrawal"),
    OWNER_CAPITAL("owner_capital")
}
