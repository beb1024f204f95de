package app.garnotec.android.ui.debts

import android.util.Log
import androidx.compose.runtime.MutableState
import app.garnotec.android.data.PersonEntry
import app.garnotec.android.ui.EntryDeletedNotice
import app.garnotec.android.ui.Services
import java.util.concurrent.CancellationException

/**
 * Deletes the entry and reports it through [onSaved] with a notice that can restore it.
 * On failure the error is logged and [hasFailed] is set.
 */
internal suspend fun deleteEntry(
    services: Services,
    editing: PersonEntry,
    onSaved: (DebtSaved) -> Unit,
    hasFailed: MutableState<Boolean>
) {
    try {
        services.debts.delete(editing.id)
        // Reached only after the delete succeeds; the notice's restore reuses the same id.
        onSaved(DebtSaved(EntryDeletedNotice { services.debts.restore(editing.id) }, null))
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being logged and shown as a
        // failed delete.
        throw e
    } catch (e: Exception) {
        Log.e("DebtSheet", "delete failed", e)
        hasFailed.value = true
    }
}
