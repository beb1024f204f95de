package app.garnotec.android.data

import com.powersync.PowerSyncDatabase
import com.powersync.db.getString
import java.util.UUID

/**
 * The on-device origin id: a random UUID, generated once on first use and kept
 * in the settings table. It is not derived from any user or hardware identity.
 */
suspend fun deviceId(database: PowerSyncDatabase): String {
    // A new UUID is generated on every call, but the insert is ignored once a key exists.
    database.execute(
        "INSERT OR IGNORE INTO settings (key, value) VALUES ('device_id', ?)",
        listOf(UUID.randomUUID().toString()),
    )
    // Returns whichever id was stored first, so repeat calls agree.
    return database.get("SELECT value FROM settings WHERE key = 'device_id'") { it.getString("value") }
}
