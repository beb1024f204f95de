// Stand-in for the PowerSync library's write-transaction context (com.powersync.db.internal.PowerSyncTransaction).
package com.powersync.db.internal

import com.powersync.db.SqlCursor

interface PowerSyncTransaction {
    /** Runs one statement; the changed row count. */
    suspend fun executeAsync(sql: String, parameters: List<Any?>? = listOf()): Long

    /** The first row; fails when there is none. */
    suspend fun <T : Any> getAsync(sql: String, parameters: List<Any?>? = listOf(), mapper: (SqlCursor) -> T): T

    suspend fun <T : Any> getAllAsync(sql: String, parameters: List<Any?>? = listOf(), mapper: (SqlCursor) -> T): List<T>

    suspend fun <T : Any> getOptionalAsync(sql: String, parameters: List<Any?>? = listOf(), mapper: (SqlCursor) -> T): T?
}
