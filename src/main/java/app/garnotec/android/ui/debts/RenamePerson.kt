package app.garnotec.android.ui.debts

import android.util.Log
import androidx.compose.runtime.MutableState
import app.garnotec.android.ui.Services
import java.util.concurrent.CancellationException

/**
 * Renames [personId] to [clean], then hands control back to the caller via
 * [onDone]. CancellationException is rethrown so this never swallows
 * coroutine cancellation; any other failure is logged and surfaced via
 * [hasFailed].
 */
internal suspend fun renamePerson(services: Services, personId: String, clean: String, onDone: () -> Unit, hasFailed: MutableState<Boolean>) {
    try {
        services.people.rename(personId, clean)
        // Inside the try, so a throwing onDone is also logged and reported as a failed rename.
        onDone()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("PersonScreen", "rename failed", e)
        // Only ever set to true here; a later successful rename does not clear it.
        hasFailed.value = true
    }
}
