package app.garnotec.android.ui.form

import app.garnotec.core.ChequeDirection
import java.io.Serializable

/** Optional values to prefill the cheque form with. */
data class ChequePrefill(
    val personId: String? = null,
    val direction: ChequeDirection? = null,
    val amountMinor: Long? = null,
    val currency: String? = null,
    val dueOn: String? = null,
    val recordedEntryId: String? = null,
    val categoryId: String? = null,
) : Serializable
