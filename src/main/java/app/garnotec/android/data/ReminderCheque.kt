package app.garnotec.android.data

/** The fields of a cheque a reminder needs to be named and scheduled. */
data class ReminderCheque(
    val id: String,
    val personName: String,
    val direction: String,
    val currency: String,
    val amountMinor: Long,
    val dueOn: String,
    val remindDaysBefore: Int,
)
