package app.garnotec.android

import android.app.Application
import app.garnotec.android.data.Database
import com.powersync.PowerSyncDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

/**
 * The application object. Owns the process-wide PowerSync [database], opened on first use on a background
 * dispatcher (`Database.open` suspends).
 */
class GarnotecApp : Application() {
    /**
     * SupervisorJob keeps a failed open from cancelling this scope; the failure stays in the
     * Deferred.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * lazy makes every caller share one Deferred, so the database is opened once.
     */
    val database: Deferred<PowerSyncDatabase> by lazy {
        scope.async { Database.open(this@GarnotecApp) }
    }
}
