package app.garnotec.android.ui.debts

import android.util.Log
import app.garnotec.android.data.ChequeRecord
import app.garnotec.android.ui.Services
import app.garnotec.core.ChequeAction
import java.time.LocalDate
import java.util.concurrent.CancellationException

/**
 * Records a bounce after clearing for [cheque], dated today. On success
 * [onClose] is called; any other failure is logged and reported via
 * [onFailed].
 */
internal suspend fun bounceChequeAfterClearing(services: Services, cheque: ChequeRecord, onClose: () -> Unit, onFailed: () -> Unit) {
    try {
        // The date is today in the device's default time zone, as ISO yyyy-MM-dd text.
        services.cheques.transition(
            cheque.id,
            ChequeAction.BounceAfterClearing,
            LocalDate.now().toString()
        )
        // If onClose throws, it is logged and onFailed runs even though the transition was already
        // recorded.
        onClose() // success: close the sheet
    } catch (e: CancellationException) {
        throw e // cooperative cancellation — never swallow.
    } catch (e: Exception) {
        Log.e("PersonScreen", "bounce after clearing failed", e)
        onFailed()
    }
}
