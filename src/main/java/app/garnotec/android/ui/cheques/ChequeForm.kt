package app.garnotec.android.ui.cheques

import app.garnotec.android.ui.form.MissingField
import app.garnotec.core.ChequeDirection
import app.garnotec.core.PersonDebt
import java.io.Serializable

/** The cheque form as the view holds it while open. */
data class ChequeForm(
    val direction: ChequeDirection,
    val personId: String?,
    val amountText: String,
    val currency: String,
    val dueOn: String?,
    val pickedAbout: About?,
    val bank: String,
    val number: String,
    val remindDaysBefore: Int,
    val note: String,
) : Serializable {

    /**
     * The picked about tag, or [About.Existing] when an existing debt fits
     * the person, currency and direction; null otherwise.
     */
    fun about(debts: List<PersonDebt>): About? {
        // A picked tag wins even when an existing debt also fits.
        pickedAbout?.let { return it }
        return if (existingDebtFits(debts, personId, currency, direction)) About.Existing else null
    }

    /**
     * The missing field, or null when the form is complete. [isAboutFixed]
     * exempts the about tag from the check.
     */
    fun missingField(
        amountMinor: Long?,
        debts: List<PersonDebt>,
        isAboutFixed: Boolean,
    ): MissingField? {
        // Only the first gap is reported: person, then amount, then due date, then about.
        if (personId == null) return MissingField.PERSON
        if (amountMinor == null) return MissingField.AMOUNT
        if (dueOn == null) return MissingField.DUE
        // With isAboutFixed set, a form lacking any about tag still counts as complete.
        val aboutMissing = !isAboutFixed && about(debts) == null
        return if (aboutMissing) MissingField.ABOUT else null
    }
}
