package app.garnotec.android.ui.debts

import android.util.Log
import app.garnotec.android.ui.Services
import java.util.concurrent.CancellationException

// Soft-delete the viewed person: onDeleted when it is deleted, onClose when it is refused or fails.
internal suspend fun deletePerson(
    services: Services,
    personId: String,
    onDeleted: () -> Unit,
    onClose: () -> Unit,
) {
    try {
        val deleted = services.people.softDelete(personId)
        // Exactly one of onDeleted or onClose runs when softDelete returns.
        if (deleted) onDeleted()
        // A refused delete (open debts or waiting cheques) closes the sheet.
        if (!deleted) onClose()
    } catch (e: CancellationException) {
        // Rethrown so a cancelled caller isn't logged as a failed delete and closed.
        throw e
    } catch (e: Exception) {
        Log.e("PersonScreen", "delete person failed", e)
        onClose()
    }
}
