package app.garnotec.android.data

import java.io.Serializable

/** One entry recorded against a person. */
data class PersonEntry(
    val id: String,
    val kind: String,
    val occurredOn: String,
    val currency: String,
    val amountMinor: Long,
    val categoryId: String,
    val moneyAccount: String?,
    val dueOn: String?,
    val note: String?,
    val createdAt: String,
) : Serializable
