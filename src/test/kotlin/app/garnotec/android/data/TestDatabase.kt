/*
 * Test helpers. testDatabase opens an in-memory PowerSync database with an empty schema on the
 * Robolectric application and runs Migrations on it before returning it. CountingScheduler is a
 * ReminderScheduler that only counts reconcile calls and always allows notifications.
 */
package app.garnotec.android.data

import com.powersync.PowerSyncDatabase
import com.powersync.DatabaseDriverFactory
import com.powersync.db.schema.Schema
import com.powersync.openInMemory
import kotlinx.coroutines.CoroutineScope
import org.robolectric.RuntimeEnvironment

/** A migrated in-memory database. */
internal suspend fun testDatabase(scope: CoroutineScope): PowerSyncDatabase =
    PowerSyncDatabase.openInMemory(DatabaseDriverFactory(RuntimeEnvironment.getApplication()), Schema(emptyList()), scope)
        .also { Migrations.run(it) }

/** A scheduler that only counts its reconciles. */
internal class CountingScheduler : ReminderScheduler {
    var reconciles = 0

    override suspend fun reconcile() {
        reconciles++
    }

    override fun notificationsAllowed() = true
}
