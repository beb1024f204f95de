// Stand-in for the PowerSync library's open-database registry (com.powersync.db.ActiveDatabaseGroup).
package com.powersync.db

import co.touchlab.kermit.Logger

/** The open handles of one database, named by [identifier]. */
class ActiveDatabaseGroup(val identifier: String) {
    class GroupsCollection {
        fun referenceDatabase(logger: Logger, identifier: String): ActiveDatabaseGroup {
            logger.d { "opening database $identifier" }
            return ActiveDatabaseGroup(identifier)
        }
    }
}
