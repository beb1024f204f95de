package app.garnotec.android.data

import java.time.Instant

/** One reminder to schedule: its name, the cheque, the moment and the time. */
data class PlannedReminder(
    val name: String,
    val cheque: ReminderCheque,
    val moment: ReminderMoment,
    val at: Instant,
)
