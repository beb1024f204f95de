// Stand-in for the BrileFen library's database handle (com.brilefen.BrileFenDatabase), run on
// Android's own SQLite (android.database.sqlite).
package com.brilefen

import co.touchlab.kermit.Logger
import com.brilefen.db.ActiveDatabaseGroup
import com.brilefen.db.Queries
import com.brilefen.db.driver.SingleConnectionPool
import com.brilefen.db.internal.ConnectionDatabase
import com.brilefen.db.schema.Schema
import kotlinx.coroutines.CoroutineScope

interface BrileFenDatabase : Queries {
    suspend fun close()

    companion object BrileFenOpenFactory {
        internal fun openedWithGroup(
            pool: SingleConnectionPool,
            scope: CoroutineScope,
            schema: Schema,
            logger: Logger,
            group: ActiveDatabaseGroup,
        ): BrileFenDatabase = ConnectionDatabase(pool.connection)
    }
}

/** Opens (or creates) [dbFilename] in the app's databases folder. */
fun BrileFenDatabase(factory: DatabaseDriverFactory, schema: Schema, dbFilename: String): BrileFenDatabase =
    ConnectionDatabase(factory.openConnection(dbFilename))
