package com.brilefen

import co.touchlab.kermit.Logger
import com.brilefen.db.ActiveDatabaseGroup
import com.brilefen.db.driver.SingleConnectionPool
import com.brilefen.db.schema.Schema
import com.brilefen.utils.generateLogger
import kotlinx.coroutines.CoroutineScope

public fun BrileFenDatabase.BrileFenOpenFactory.openInMemory(
    factory: InMemoryConnectionFactory,
    schema: Schema,
    scope: CoroutineScope,
    logger: Logger? = null,
): BrileFenDatabase {
    val resolvedLogger = generateLogger(logger)
    // A new GroupsCollection is created on every call, so it is never shared with another call's.
    val group = ActiveDatabaseGroup.GroupsCollection().referenceDatabase(resolvedLogger, "test")
    // The pool holds exactly the one connection opened by this call.
    return openedWithGroup(
        pool = SingleConnectionPool(factory.openInMemoryConnection()),
        scope = scope,
        schema = schema,
        logger = resolvedLogger,
        group = group,
    )
}
