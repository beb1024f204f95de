package app.garnotec.android.ui.cheques

import java.io.Serializable

/** What a cheque is about: an existing open balance, or a category. */
sealed interface About : Serializable {
    /** Fold the cheque into the person's existing open balance. */
    data object Existing : About

    /** Tag the cheque with [categoryId]. */
    data class Category(val categoryId: String) : About
}
