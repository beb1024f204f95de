package app.garnotec.android.ui.debts

import app.garnotec.android.ui.form.MissingField
import app.garnotec.core.Currencies
import app.garnotec.core.EntryKind
import app.garnotec.core.amountMinor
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
