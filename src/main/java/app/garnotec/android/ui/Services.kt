/*
 * Builds the app's repositories and reminder scheduler from a single PowerSync database and
 * bundles them into one object for the screens. Callers normally go through create, which needs
 * the Application for the reminder work queue, but the public constructor also accepts parts built
 * by hand.
 */
package app.garnotec.android.ui

import android.app.Application
import app.garnotec.android.data.BookRepository
import app.garnotec.android.data.ChequeRepository
import app.garnotec.android.data.DatabaseReminderScheduler
import app.garnotec.android.data.DebtRepository
import app.garnotec.android.data.EntryRepository
import app.garnotec.android.data.HttpRatesApi
import app.garnotec.android.data.PeopleRepository
import app.garnotec.android.data.RatesRepository
import app.garnotec.android.data.ReminderScheduler
import app.garnotec.android.data.SettingsRepository
import app.garnotec.android.reminders.WorkManagerReminderQueue
import com.powersync.PowerSyncDatabase

/**
 * The composition root handed to every screen.
 */
class Services(
    val books: BookRepository,
    val entries: EntryRepository,
    val settings: SettingsRepository,
    val rates: RatesRepository,
    val people: PeopleRepository,
    val debts: DebtRepository,
    val cheques: ChequeRepository,
    val reminders: ReminderScheduler,
) {
    companion object {
        /**
         * Each call builds fresh instances, so a second call yields separate repositories and a
         * second scheduler instead of sharing the first. All of them read and write through the
         * one database passed in.
         */
        fun create(application: Application, database: PowerSyncDatabase): Services {
            // One scheduler shared by people, cheques and the services themselves.
            val reminders = DatabaseReminderScheduler(database, WorkManagerReminderQueue(application))
            // Only rates gets HttpRatesApi; the others take the database alone or with the shared
            // scheduler.
            return Services(
                books = BookRepository(database),
                entries = EntryRepository(database),
                settings = SettingsRepository(database),
                rates = RatesRepository(database, HttpRatesApi()),
                people = PeopleRepository(database, reminders),
                debts = DebtRepository(database),
                cheques = ChequeRepository(database, reminders),
                reminders = reminders,
            )
        }
    }
}
