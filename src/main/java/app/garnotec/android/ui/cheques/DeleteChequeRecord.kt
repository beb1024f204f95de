/*
 * Deletes one cheque record by id through the services' cheque store.
 */
package app.garnotec.android.ui.cheques

import app.garnotec.android.ui.Services

/** Erase [chequeId]. */
internal suspend fun deleteChequeRecord(
    services: Services,
    chequeId: String,
) {
    services.cheques.delete(chequeId, false)
}
