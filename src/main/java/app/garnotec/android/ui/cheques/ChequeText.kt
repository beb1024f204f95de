package app.garnotec.android.ui.cheques

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.garnotec.android.R
import app.garnotec.core.CountForm
import app.garnotec.core.DueKind
import app.garnotec.core.arabicCountForm
import app.garnotec.core.dueLabel

/**
 * The counted cheque string ("1 cheque", "N cheques"). [arabicCountForm]
 * picks the grammatical form by count, and each form has its own string.
 */
@Composable
fun chequeCountLabel(count: Int): String =
    when (arabicCountForm(count)) {
        CountForm.None -> stringResource(R.string.cheques_count_none)
        CountForm.One -> stringResource(R.string.cheques_count_one)
        CountForm.Two -> stringResource(R.string.cheques_count_two)
        // Only the Few and Many strings take the count as a format argument; the other forms carry
        // no number.
        CountForm.Few -> stringResource(R.string.cheques_count_few, count)
        CountForm.Many -> stringResource(R.string.cheques_count_many, count)
    }

/**
 * InDays counts up to this take the few string and counts above it the many string, so 10 is few
 * and 11 is many.
 */
internal const val FEW_DAYS_LIMIT = 10

/**
 * The distance to a cheque's due date. Null when there is no label for it,
 * and null for an overdue cheque.
 */
@Composable
fun distanceLabel(
    dueOn: String,
    today: String,
): String? {
    val label = dueLabel(dueOn, today) ?: return null
    return when (label.kind) {
        DueKind.Today -> stringResource(R.string.entry_date_today)
        DueKind.Tomorrow -> stringResource(R.string.cheques_due_tomorrow)
        // Overdue cheques get no distance label here.
        DueKind.OverdueDays -> null
        DueKind.InDays ->
            when {
                // Two days has its own string. It is checked before the limit so it never takes
                // the few form.
                label.days == 2 -> stringResource(R.string.cheques_due_in_two)
                label.days <= FEW_DAYS_LIMIT ->
                    stringResource(R.string.cheques_due_in_few, label.days)
                else -> stringResource(R.string.cheques_due_in_many, label.days)
            }
    }
}

/** The label of a reminder lead time; the stored value is one of REMINDER_DAY_CHOICES (0, 1, 3, 7). */
@StringRes
fun reminderLabelRes(remindDaysBefore: Int): Int =
    when (remindDaysBefore) {
        0 -> R.string.cheques_reminder_day_only
        1 -> R.string.cheques_reminder_one
        3 -> R.string.cheques_reminder_three
        else -> R.string.cheques_reminder_week
    }
