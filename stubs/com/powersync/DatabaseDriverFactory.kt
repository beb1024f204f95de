// Stand-in for the PowerSync library's connection factories (com.powersync.DatabaseDriverFactory,
// InMemoryConnectionFactory), opening Android SQLite connections.
package com.powersync

import android.content.Context
import android.database.sqlite.SQLiteDatabase

interface InMemoryConnectionFactory {
    fun openInMemoryConnection(): SQLiteDatabase
}

class DatabaseDriverFactory(private val context: Context) : InMemoryConnectionFactory {
    /** The file [filename] in the app's databases folder, created when missing. */
    internal fun openConnection(filename: String): SQLiteDatabase =
        context.openOrCreateDatabase(filename, Context.MODE_PRIVATE, null)

    override fun openInMemoryConnection(): SQLiteDatabase = SQLiteDatabase.create(null)
}
