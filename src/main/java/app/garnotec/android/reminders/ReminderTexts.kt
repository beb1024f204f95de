/*
 * Builds the localized title and body of a cheque reminder notification. reminderText gets a
 * context in the in-app language from inAppLanguage and formats the amount with a currency symbol
 * looked up by resource name. It then picks one of four string pairs, by whether the reminder
 * fires on the due day and whether the cheque was received. Texts for days before the due date add
 * a distance phrase from distanceText and a due-date label.
 */
package app.garnotec.android.reminders

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList

import androidx.appcompat.app.AppCompatDelegate

import app.garnotec.android.currentLanguage
import app.garnotec.android.R
import app.garnotec.android.data.PlannedReminder
import app.garnotec.android.data.ReminderMoment
import app.garnotec.android.ui.cheques.FEW_DAYS_LIMIT
import app.garnotec.android.ui.dateLabel
import app.garnotec.core.dueLabel
import app.garnotec.core.DueKind
import app.garnotec.core.formatMoney

import java.time.LocalDate

/**
 * The notification copy for one [PlannedReminder], in the in-app language.
 */
fun reminderText(context: Context, reminder: PlannedReminder, today: LocalDate): ReminderText {
    // The in-app language (a per-app locale) may differ from the system one.
    val inApp = inAppLanguage(context)
    val langCode = currentLanguage(inApp.resources.configuration).code
    val cheque = reminder.cheque
    val amount = formatMoney(
        cheque.amountMinor,
        cheque.currency,
        inApp.stringByName("currency_symbol_${cheque.currency}"),
        langCode,
        false,
    )
    // Only the exact value "received" selects the "in" strings; any other direction selects the
    // "out" strings.
    val received = cheque.direction == "received"

    // The on-day texts return early, so the due date is neither parsed nor checked for them.
    if (reminder.moment == ReminderMoment.ON_DAY) {
        return if (received) {
            ReminderText(
                title = inApp.getString(R.string.cheques_notify_today_in_title, cheque.personName),
                body = inApp.getString(R.string.cheques_notify_today_in_body, amount),
            )
        } else {
            ReminderText(
                title = inApp.getString(R.string.cheques_notify_today_out_title, cheque.personName),
                body = inApp.getString(R.string.cheques_notify_today_out_body, amount),
            )
        }
    }

    val dueOn = cheque.dueOn
    // LocalDate.toString gives the ISO yyyy-MM-dd form that dueLabel and dateLabel compare with
    // dueOn.
    val todayIso = today.toString()
    val distance = distanceText(inApp, dueOn, todayIso)
    // The country comes from the system locale, while the words come from the in-app one.
    val dueDateText = dateLabel(dueOn, todayIso, langCode, Resources.getSystem().configuration.locales[0].country,
        inApp.getString(R.string.entry_date_today), inApp.getString(R.string.home_date_yesterday))
    return if (received) {
        ReminderText(
            title = inApp.getString(R.string.cheques_notify_before_in_title, cheque.personName, distance),
            body = inApp.getString(R.string.cheques_notify_before_in_body, amount, dueDateText),
        )
    } else {
        ReminderText(
            title = inApp.getString(R.string.cheques_notify_before_out_title, cheque.personName, distance),
            body = inApp.getString(R.string.cheques_notify_before_out_body, amount, dueDateText),
        )
    }
}

/** How far off the due date is, in words. */
private fun distanceText(context: Context, dueOn: String, todayIso: String): String {
    // A dueOn that dueLabel cannot read throws IllegalStateException, so the whole text fails to
    // build.
    val due = checkNotNull(dueLabel(dueOn, todayIso)) { "bad due date $dueOn" }
    return when {
        due.kind == DueKind.Today -> context.getString(R.string.entry_date_today)
        due.kind == DueKind.Tomorrow -> context.getString(R.string.cheques_due_tomorrow)
        // For example, 2 days gives the "in two" string, 3 days up to FEW_DAYS_LIMIT gives the
        // "few" one, and more gives the "many" one.
        due.days == 2 -> context.getString(R.string.cheques_due_in_two)
        due.days <= FEW_DAYS_LIMIT -> context.getString(R.string.cheques_due_in_few, due.days.toString())
        else -> context.getString(R.string.cheques_due_in_many, due.days.toString())
    }
}

private fun inAppLanguage(context: Context): Context {
    val tags = AppCompatDelegate.getApplicationLocales()
    // With no per-app locale set, the system language applies and the context is returned
    // unchanged.
    if (tags.isEmpty) return context
    // Copying the configuration leaves the caller's context untouched.
    val config = Configuration(context.resources.configuration)
    config.setLocales(LocaleList.forLanguageTags(tags.toLanguageTags()))
    return context.createConfigurationContext(config)
}

private fun Context.stringByName(name: String): String {
    val id = resources.getIdentifier(name, "string", packageName)
    // getIdentifier returns 0 for an unknown name, so a currency with no currency_symbol_ string
    // fails here.
    check(id != 0) { "missing string resource: $name" }
    return getString(id)
}

/** A notification's title and body. */
data class ReminderText(val title: String, val body: String)
