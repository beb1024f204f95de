// Stand-in for the PowerSync library's exception (com.powersync.PowerSyncException): a failed SQL statement.
package com.powersync

class PowerSyncException(message: String?, cause: Throwable? = null) : Exception(message, cause)
