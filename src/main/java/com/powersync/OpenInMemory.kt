/*
 * Opens a PowerSyncDatabase over one in-memory connection: the logger is resolved first, then a
 * group is referenced under the fixed name "test", and both go with the pool, scope and schema to
 * openedWithGroup.
 */
package com.powersync

import co.touchlab.kermit.Logger
import com.powersync.db.ActiveDatabaseGroup
import com.powersync.db.driver.SingleConnectionPool
import com.powersync.db.schema.Schema
import com.powersync.utils.generateLogger
import kotlinx.coroutines.CoroutineScope

public fun PowerSyncDatabase.PowerSyncOpenFactory.openInMemory(
    factory: InMemoryConnectionFactory,
    schema: Schema,
    scope: CoroutineScope,
    logger: Logger? = null,
): PowerSyncDatabase {
    val resolvedLogger = generateLogger(logger)
    // Each call builds its own GroupsCollection, so the group comes from a collection local to
    // this call.
    val group = ActiveDatabaseGroup.GroupsCollection().referenceDatabase(resolvedLogger, "test")
    return openedWithGroup(
        pool = SingleConnectionPool(factory.openInMemoryConnection()),
        scope = scope,
        schema = schema,
        logger = resolvedLogger,
        group = group,
    )
}
