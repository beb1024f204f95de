// Stand-in for the PowerSync library's query surface (com.powersync.db.Queries).
package com.powersync.db

import com.powersync.db.internal.PowerSyncTransaction
import kotlinx.coroutines.flow.Flow

interface Queries {
    /** Runs one statement; the changed row count. */
    suspend fun execute(sql: String, parameters: List<Any?>? = listOf()): Long

    /** The first row; fails when there is none. */
    suspend fun <T : Any> get(sql: String, parameters: List<Any?>? = listOf(), mapper: (SqlCursor) -> T): T

    suspend fun <T : Any> getAll(sql: String, parameters: List<Any?>? = listOf(), mapper: (SqlCursor) -> T): List<T>

    suspend fun <T : Any> getOptional(sql: String, parameters: List<Any?>? = listOf(), mapper: (SqlCursor) -> T): T?

    /** The query's rows at once, and again after every committed write. */
    fun <T : Any> watch(sql: String, parameters: List<Any?>? = listOf(), mapper: (SqlCursor) -> T): Flow<List<T>>

    /** One transaction: committed when [callback] returns, rolled back when it throws. */
    suspend fun <R> writeTransactionAsync(callback: suspend (PowerSyncTransaction) -> R): R
}
