// Stand-in for the BrileFen library's write-transaction context (com.brilefen.db.internal.BrileFenTransaction).
package com.brilefen.db.internal

import com.brilefen.db.SqlCursor

interface BrileFenTransaction {
    /** Runs one statement; the changed row count. */
    suspend fun executeAsync(sql: String, parameters: List<Any?>? = listOf()): Long

    /** The first row; fails when there is none. */
    suspend fun <T : Any> getAsync(sql: String, parameters: List<Any?>? = listOf(), mapper: (SqlCursor) -> T): T

    suspend fun <T : Any> getAllAsync(sql: String, parameters: List<Any?>? = listOf(), mapper: (SqlCursor) -> T): List<T>

    suspend fun <T : Any> getOptionalAsync(sql: String, parameters: List<Any?>? = listOf(), mapper: (SqlCursor) -> T): T?
}
