package app.garnotec.android.data

import app.garnotec.core.Cheque
import java.io.Serializable

// Stored shape of a cheque; updatedAt defaults to createdAt.
data class ChequeRecord(
    val id: String,
    val personId: String,
    val direction: String,
    val currency: String,
    val amountMinor: Long,
    val dueOn: String,
    val bank: String?,
    val number: String?,
    val status: String,
    val debtEntryId: String?,
    val clearedEntryId: String?,
    val reversedEntryId: String?,
    val remindDaysBefore: Int,
    val note: String?,
    val statusOn: String?,
    val createdAt: String,
    val categoryId: String? = null,
    val ownsDebtEntry: Boolean = false,
    val updatedAt: String = createdAt
) : Serializable {
    // Maps to the core Cheque, which takes only a subset of the fields.
    fun toCore(): Cheque =
        Cheque(id, personId, direction, currency, amountMinor, dueOn, status)
}
