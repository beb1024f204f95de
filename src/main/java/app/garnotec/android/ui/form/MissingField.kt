package app.garnotec.android.ui.form

import androidx.annotation.StringRes
import app.garnotec.android.R

/** The fields a save can come up short of, each with its message and tag. */
enum class MissingField(@StringRes val messageRes: Int, val tag: String) {
    /**
     * Each tag is distinct, so a tag names exactly one field.
     */
    PERSON(R.string.form_missing_person, "missing-person"),
    AMOUNT(R.string.form_missing_amount, "missing-amount"),
    DUE(R.string.form_missing_due, "missing-due"),
    ABOUT(R.string.form_missing_about, "missing-about"),
}
