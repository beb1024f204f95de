// Stand-in for the PowerSync library's database handle (com.powersync.PowerSyncDatabase), run on
// Android's own SQLite (android.database.sqlite).
package com.powersync

import co.touchlab.kermit.Logger
import com.powersync.db.ActiveDatabaseGroup
import com.powersync.db.Queries
import com.powersync.db.driver.SingleConnectionPool
import com.powersync.db.internal.ConnectionDatabase
import com.powersync.db.schema.Schema
import kotlinx.coroutines.CoroutineScope

interface PowerSyncDatabase : Queries {
    suspend fun close()

    companion object PowerSyncOpenFactory {
        internal fun openedWithGroup(
            pool: SingleConnectionPool,
            scope: CoroutineScope,
            schema: Schema,
            logger: Logger,
            group: ActiveDatabaseGroup,
        ): PowerSyncDatabase = ConnectionDatabase(pool.connection)
    }
}

/** Opens (or creates) [dbFilename] in the app's databases folder. */
fun PowerSyncDatabase(factory: DatabaseDriverFactory, schema: Schema, dbFilename: String): PowerSyncDatabase =
    ConnectionDatabase(factory.openConnection(dbFilename))
