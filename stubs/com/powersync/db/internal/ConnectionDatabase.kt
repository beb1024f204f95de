// Stand-in for the PowerSync library's database implementation: one Android SQLite connection
// (android.database.sqlite) whose SQL all runs on one thread, as Android binds a transaction to its thread.
package com.powersync.db.internal

import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteProgram
import com.powersync.PowerSyncDatabase
import com.powersync.PowerSyncException
import com.powersync.db.SqlCursor
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

internal class ConnectionDatabase(private val connection: SQLiteDatabase) : PowerSyncDatabase, PowerSyncTransaction {
    @Volatile private var thread: Thread? = null
    private val executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "powersync-db").also { it.isDaemon = true; thread = it }
    }
    private val dispatcher = executor.asCoroutineDispatcher()

    // Callers from other threads take turns; a call already on the database thread (from inside a
    // transaction) runs inline, so it joins that transaction instead of waiting for it.
    private val turn = Mutex()

    // Counts committed writes; every watch re-runs its query when it changes.
    private val writes = MutableStateFlow(0L)

    // The turn is given back on the database thread, so a caller whose own thread is busy (the main thread
    // blocked in runBlocking) never holds up the others.
    private suspend fun <T> onDatabase(block: suspend () -> T): T {
        if (Thread.currentThread() === thread) return block()
        turn.lock()
        var ran = false
        try {
            return withContext(dispatcher) { ran = true; try { block() } finally { turn.unlock() } }
        } finally {
            if (!ran) turn.unlock()
        }
    }

    // Inside a transaction the turn is already held.
    private suspend fun <T> inTransaction(block: () -> T): T =
        if (Thread.currentThread() === thread) block() else withContext(dispatcher) { block() }

    private fun committed() {
        if (!connection.inTransaction()) writes.value++
    }

    override suspend fun execute(sql: String, parameters: List<Any?>?): Long =
        onDatabase { statement(sql, parameters).also { committed() } }

    override suspend fun <T : Any> get(sql: String, parameters: List<Any?>?, mapper: (SqlCursor) -> T): T =
        onDatabase { first(sql, parameters, mapper) }

    override suspend fun <T : Any> getAll(sql: String, parameters: List<Any?>?, mapper: (SqlCursor) -> T): List<T> =
        onDatabase { rows(sql, parameters, mapper) }

    override suspend fun <T : Any> getOptional(sql: String, parameters: List<Any?>?, mapper: (SqlCursor) -> T): T? =
        onDatabase { rows(sql, parameters, mapper).firstOrNull() }

    /**
     * Re-runs the query on any committed write to any table, unthrottled; PowerSync's watch
     * re-queries only when tables the query reads change, and throttles that.
     */
    override fun <T : Any> watch(sql: String, parameters: List<Any?>?, mapper: (SqlCursor) -> T): Flow<List<T>> =
        writes.map { getAll(sql, parameters, mapper) }

    override suspend fun <R> writeTransactionAsync(callback: suspend (PowerSyncTransaction) -> R): R = onDatabase {
        connection.beginTransaction()
        val result = try {
            callback(this).also { connection.setTransactionSuccessful() }
        } finally {
            connection.endTransaction()
        }
        committed()
        result
    }

    override suspend fun close() {
        onDatabase { connection.close() }
        executor.shutdown()
    }

    override suspend fun executeAsync(sql: String, parameters: List<Any?>?): Long =
        inTransaction { statement(sql, parameters) }

    override suspend fun <T : Any> getAsync(sql: String, parameters: List<Any?>?, mapper: (SqlCursor) -> T): T =
        inTransaction { first(sql, parameters, mapper) }

    override suspend fun <T : Any> getAllAsync(sql: String, parameters: List<Any?>?, mapper: (SqlCursor) -> T): List<T> =
        inTransaction { rows(sql, parameters, mapper) }

    override suspend fun <T : Any> getOptionalAsync(sql: String, parameters: List<Any?>?, mapper: (SqlCursor) -> T): T? =
        inTransaction { rows(sql, parameters, mapper).firstOrNull() }

    private fun statement(sql: String, parameters: List<Any?>?): Long = failing {
        connection.compileStatement(sql).use { statement ->
            statement.bind(parameters)
            statement.executeUpdateDelete().toLong()
        }
    }

    private fun <T : Any> first(sql: String, parameters: List<Any?>?, mapper: (SqlCursor) -> T): T =
        rows(sql, parameters, mapper).firstOrNull() ?: throw PowerSyncException("no row for: $sql")

    private fun <T : Any> rows(sql: String, parameters: List<Any?>?, mapper: (SqlCursor) -> T): List<T> = failing {
        val factory = SQLiteDatabase.CursorFactory { _, driver, table, query ->
            query.bind(parameters)
            SQLiteCursor(driver, table, query)
        }
        connection.rawQueryWithFactory(factory, sql, null, "").use { cursor ->
            val row = CursorRow(cursor)
            buildList { while (cursor.moveToNext()) add(mapper(row)) }
        }
    }

    private fun <T> failing(block: () -> T): T = try {
        block()
    } catch (e: SQLException) {
        throw PowerSyncException(e.message, e)
    }

    /**
     * Every Number binds as a long, so 2.5 binds as 2; PowerSync binds doubles as doubles.
     */
    private fun SQLiteProgram.bind(parameters: List<Any?>?) {
        parameters.orEmpty().forEachIndexed { i, value ->
            when (value) {
                null -> bindNull(i + 1)
                is Number -> bindLong(i + 1, value.toLong())
                else -> bindString(i + 1, value.toString())
            }
        }
    }

    private class CursorRow(private val cursor: Cursor) : SqlCursor {
        override val columnNames: Map<String, Int> = cursor.columnNames.withIndex().associate { it.value to it.index }

        override fun getString(index: Int): String? = if (cursor.isNull(index)) null else cursor.getString(index)

        override fun getLong(index: Int): Long? = if (cursor.isNull(index)) null else cursor.getLong(index)
    }
}
