/*
 * Each variant of the sealed interface names a form sheet to open and carries either optional
 * prefill values or the record to edit, and because it extends Serializable every field type must
 * serialize too.
 */
package app.garnotec.android.ui.form

import app.garnotec.android.data.ChequeRecord
import app.garnotec.android.data.PersonEntry
import java.io.Serializable

sealed interface SheetRequest : Serializable {
    /**
     * Only isCapital is required; the other fields default to null.
     */
    data class Owner(
        val isCapital: Boolean,
        val amountMinor: Long? = null,
        val currency: String? = null,
        val day: String? = null,
        val edit: PostingEdit? = null,
    ) : SheetRequest

    /**
     * Same optional fields as Owner, without the flag.
     */
    data class Transfer(
        val amountMinor: Long? = null,
        val currency: String? = null,
        val day: String? = null,
        val edit: PostingEdit? = null,
    ) : SheetRequest

    /**
     * Refers to its entry only by id.
     */
    data class Entry(val entryId: String) : SheetRequest

    /** New debt; every field is an optional prefill for the form. */
    data class AddDebt(
        val personId: String? = null,
        val amountMinor: Long? = null,
        val currency: String? = null,
        val day: String? = null,
    ) : SheetRequest

    data class Payment(
        val personId: String,
        val edit: PersonEntry? = null,
        val editedTitle: String? = null,
    ) : SheetRequest
    /** New cheque; [prefill] defaults to an empty prefill. */
    data class AddCheque(val prefill: ChequePrefill = ChequePrefill()) : SheetRequest

    /** Edits an existing [cheque]. */
    data class EditCheque(val cheque: ChequeRecord) : SheetRequest
    /**
     * Unlike Payment, the entry being edited is required here.
     */
    data class EditDebt(
        val entry: PersonEntry,
        val personId: String,
        val editedTitle: String? = null,
    ) : SheetRequest
}
