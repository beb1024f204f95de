// Stand-in for the PowerSync library's row cursor (com.powersync.db.SqlCursor) and its by-name getters.
package com.powersync.db

/**
 * Reads only strings and longs; PowerSync's SqlCursor also has double, boolean and byte getters.
 */
interface SqlCursor {
    fun getString(index: Int): String?
    fun getLong(index: Int): Long?
    val columnNames: Map<String, Int>
}

private fun SqlCursor.columnIndex(name: String): Int =
    columnNames[name] ?: throw IllegalArgumentException("no column $name")

fun SqlCursor.getStringOptional(name: String): String? = getString(columnIndex(name))

fun SqlCursor.getString(name: String): String =
    getStringOptional(name) ?: throw IllegalArgumentException("column $name is null")

fun SqlCursor.getLong(name: String): Long =
    getLong(columnIndex(name)) ?: throw IllegalArgumentException("column $name is null")
