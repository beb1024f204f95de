package app.garnotec.android.ui.activity

import app.garnotec.android.ui.Services

/** Restores the erased entry with [entryId]. */
suspend fun restoreEntry(services: Services, entryId: String) {
    // Callers need a coroutine, since this function suspends.
    services.entries.restore(entryId)
}
