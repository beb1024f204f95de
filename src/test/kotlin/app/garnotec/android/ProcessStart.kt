package app.garnotec.android

import android.content.ComponentName
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * Does what Android does as the app's process starts, which Robolectric doesn't: creates the manifest's
 * androidx.startup InitializationProvider at the authority the manifest gives it, so WorkManager initializes from
 * the manifest's meta-data. Robolectric keeps one class loader for a whole run, so an earlier test's WorkManager
 * and androidx.startup instances are dropped first, as a new process has none.
 */
fun startManifestProviders() {
    val app = RuntimeEnvironment.getApplication()
    endProcess()
    val authority = app.packageManager.getProviderInfo(ComponentName(app, InitializationProvider::class.java), 0).authority
    Robolectric.setupContentProvider(InitializationProvider::class.java, authority)
}

/** Drops what [startManifestProviders] made, as the process's end does, so a later test starts without it. */
fun endProcess() {
    WorkManagerImpl.setDelegate(null)
    for ((type, name) in listOf(WorkManagerImpl::class.java to "sDefaultInstance", AppInitializer::class.java to "sInstance")) {
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
}
