package app.garnotec.android.data

import android.content.Context
import com.powersync.DatabaseDriverFactory
import com.powersync.PowerSyncDatabase
import com.powersync.db.schema.Schema

/** Open the local PowerSync SQLite database and migrate it. */
object Database {
    suspend fun open(context: Context, filename: String = "garnotec.db"): PowerSyncDatabase {
        // An empty schema is passed, so no tables are declared here; the handle is only returned
        // once Migrations.run has completed.
        val db = PowerSyncDatabase(DatabaseDriverFactory(context), Schema(emptyList()), filename)
        // On failure, close the handle before rethrowing so it does not leak.
        try {
            Migrations.run(db)
        } catch (e: Exception) {
            db.close()
            throw e
        }
        return db
    }
}
