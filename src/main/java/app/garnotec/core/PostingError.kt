/*
 * Enumerates the reasons posting is refused, each paired with a lowercase snake_case raw string.
 */
package app.garnotec.core

/** Why posting is refused. */
enum class PostingError(
    val raw: String
) {
    WRONG_KIND("wrong_kind"),
    AMOUNT_NOT_POSITIVE("amount_not_positive"),
    EMPTY_PERSON_ID("empty_person_id"),
    UNKNOWN_CURRENCY("unknown_currency"),
    MISSING_MONEY_ACCOUNT("missing_money_account"),
    UNEXPECTED_MONEY_ACCOUNT("unexpected_money_account"),
    /**
     * Owner postings return this when any named place is neither cash nor bank.
     */
    INVALID_MONEY_ACCOUNT("invalid_money_account"),
    MISSING_CATEGORY("missing_category"),
    UNEXPECTED_CATEGORY("unexpected_category"),
    INVALID_CLEARED_ENTRY("invalid_cleared_entry"),
    SAME_PLACE("same_place")
}
