package app.garnotec.android.ui.debts

import app.garnotec.android.data.BookType
import app.garnotec.android.data.Category
import app.garnotec.android.data.LastDebtChoice
import app.garnotec.android.data.offeredCategories
import app.garnotec.android.ui.form.MissingField
import app.garnotec.core.Currencies
import app.garnotec.core.EntryKind
import app.garnotec.core.PersonDebt
import app.garnotec.core.amountMinor
import app.garnotec.core.categoryOrder
import java.io.Serializable

/** What the debts add sheet hands back. */
data class DebtForm(
    val direction: DebtDirection,
    val personId: String?,
    /** Typed in the entry's currency; converted to minor units by [amountMinor]. */
    val amountText: String,
    val currency: String,
    val what: DebtFor,
    /** Required when [what] is [DebtFor.SOMETHING]. */
    val categoryId: String?,
    val day: String,
    val dueOn: String?,
    val note: String,
    /** Whether the debt is issued as a cheque. */
    val withCheque: Boolean,
) : Serializable {
    /** The entry kind for this direction and [what]. */
    val kind: EntryKind
        get() = debtKind(direction, what)

    /**
     * The !! throws when Currencies.find has no match for currency. Null means the text gave no
     * amount.
     */
    fun amountMinor(): Long? = amountMinor(amountText, Currencies.find(currency)!!.exponent)

    /** The first missing field, labelled, for a precise rejection. */
    fun missingField(): MissingField? {
        val needsCategory = what == DebtFor.SOMETHING
        // This order decides which field is reported when several are missing: person, then
        // amount, then category.
        return when {
            personId == null -> MissingField.PERSON
            amountMinor() == null -> MissingField.AMOUNT
            // categoryId is not checked unless what is SOMETHING.
            needsCategory && categoryId == null -> MissingField.ABOUT
            else -> null
        }
    }

    /** A direction change keeps everything but the category, which resets. */
    fun withDirection(newDirection: DebtDirection): DebtForm =
        if (newDirection == direction) {
            this
        } else {
            // Clearing the category means a SOMETHING debt reports ABOUT until a category is
            // chosen again.
            copy(direction = newDirection, categoryId = null)
        }
}

/**
 * Pure decisions behind the Debts forms, shared so the screens that add and
 * edit debts agree on them.
 */

/** Longest whole-number part a saved amount may carry, whatever the currency. */
private const val MAX_INTEGER_DIGITS = 13

/**
 * Which [EntryKind] an add or edit writes: something handed over on credit
 * becomes a credit sale or purchase, money becomes a debt given or received.
 */
fun debtKind(direction: DebtDirection, what: DebtFor): EntryKind = when {
    direction == DebtDirection.OWED_TO_ME && what == DebtFor.SOMETHING -> EntryKind.CREDIT_SALE
    direction == DebtDirection.I_OWE && what == DebtFor.SOMETHING -> EntryKind.CREDIT_PURCHASE
    direction == DebtDirection.OWED_TO_ME -> EntryKind.DEBT_GIVEN
    else -> EntryKind.DEBT_RECEIVED
}

/** Which side of the balance a stored kind falls on. */
fun directionOf(kind: EntryKind): DebtDirection = when (kind) {
    EntryKind.DEBT_GIVEN, EntryKind.CREDIT_SALE -> DebtDirection.OWED_TO_ME
    else -> DebtDirection.I_OWE
}

/**
 * Recovered from the stored row, so reopening a credit lands on what it
 * actually was.
 *
 * For money debts the account breaks the tie between bank and cash.
 */
fun forOf(kind: EntryKind, moneyAccount: String?): DebtFor = when {
    kind == EntryKind.CREDIT_SALE || kind == EntryKind.CREDIT_PURCHASE -> DebtFor.SOMETHING
    moneyAccount == "bank" -> DebtFor.BANK
    else -> DebtFor.CASH
}

/**
 * The categories the credit row's picker offers for [direction], in
 * [categoryOrder]'s order for the given usage.
 *
 * The direction is the side the credit falls on: being owed picks from money
 * in, owing someone picks from money out.
 */
fun debtCategories(
    categories: List<Category>,
    usage: Map<String, Int>,
    direction: DebtDirection,
    keeping: String?,
): List<Category> {
    val side = if (direction == DebtDirection.OWED_TO_ME) "money_in" else "money_out"
    val offered = offeredCategories(categories, side, keeping)
    return categoryOrder(offered.map { it.id }, usage).map { id -> offered.first { it.id == id } }
}

/** The direction of the first balance block, or `null` when there is none. */
fun directionForBalance(blocks: List<PersonDebt>): DebtDirection? =
    blocks.firstOrNull()?.let {
        when {
            // A zero balance counts as I_OWE.
            it.netMinor > 0 -> DebtDirection.OWED_TO_ME
            else -> DebtDirection.I_OWE
        }
    }

/**
 * What the opening form shows before anyone has typed. The last category is
 * kept only while it is still offered; otherwise credit starts on the first
 * offered category.
 */
fun debtDefaults(
    last: LastDebtChoice?,
    bookType: BookType,
    categoriesFor: (DebtDirection) -> List<Category>,
): DebtDefaults {
    val direction = DebtDirection.OWED_TO_ME
    val what = when {
        // Throws if the stored kind matches no EntryKind raw value.
        last != null -> forOf(EntryKind.entries.first { it.raw == last.kind }, last.moneyAccount)
        bookType == BookType.HOME -> DebtFor.CASH
        else -> DebtFor.SOMETHING
    }
    val offered = categoriesFor(direction)
    // The first-category fallback applies only to credit for something. Money debts with no kept
    // category start with null.
    val categoryId = last?.categoryId?.takeIf { id -> offered.any { it.id == id } }
        ?: offered.firstOrNull()?.id.takeIf { what == DebtFor.SOMETHING }
    return DebtDefaults(direction, what, categoryId)
}

/**
 * Keeps only what a saved amount could parse from.
 *
 * Arabic-Indic digits (١٢٣٫٥٠) are turned into Latin ones.
 *
 * Whole-number currencies take no fraction at all: everything from a typed dot
 * on is dropped.
 */
fun sanitizeAmount(typed: String, decimals: Int): String {
    // Whole-number currencies lose everything from the first dot on, so "12.5" becomes "12" rather
    // than "125".
    val raw = if (decimals == 0) typed.substringBefore('.') else typed
    // Maps U+0660..U+0669 onto '0'..'9' by offset; for example, ٣ (0x0663) becomes '3'.
    val latin = raw.map { ch -> if (ch.code in 0x0660..0x0669) ('0' + (ch.code - 0x0660)) else ch }
    val kept = buildString {
        for (ch in latin) {
            // Only the first dot is kept, and none at all when decimals is 0. Any other character
            // is dropped.
            val ok = ch in '0'..'9' || (ch == '.' && '.' !in this && decimals > 0)
            if (ok) append(ch)
        }
    }
    // The whole part is cut to its first 13 digits. Empty input returns "".
    val whole = kept.substringBefore('.').take(MAX_INTEGER_DIGITS)
    if ('.' !in kept) return whole
    // The fraction is truncated, not rounded: "1.239" with 2 decimals gives "1.23". A trailing
    // "5." stays "5." so typing can continue.
    return "$whole.${kept.substringAfter('.').take(decimals)}"
}

/**
 * The amount in typed form, without trailing fraction zeros, so editing a row
 * shows a figure the user could have entered.
 */
fun amountText(minor: Long, currency: String): String {
    // Throws when the currency is not known to Currencies.
    val exponent = Currencies.find(currency)!!.exponent
    if (exponent == 0) return minor.toString()
    // Padding keeps at least one whole digit: minor 5 with exponent 2 gives "005", which shows as
    // "0.05". 1200 shows as "12".
    val digits = minor.toString().padStart(exponent + 1, '0')
    val whole = digits.dropLast(exponent)
    val fraction = digits.takeLast(exponent).trimEnd('0')
    return if (fraction.isEmpty()) whole else "$whole.$fraction"
}
