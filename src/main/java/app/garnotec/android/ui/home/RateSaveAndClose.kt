package app.garnotec.android.ui.home

import androidx.compose.runtime.MutableState
import app.garnotec.android.data.RatesRepository

// Save-and-dismiss: the typed rate is stored for the currency and
// the sheet closes only when saveSafely reports success.
internal suspend fun saveRateAndClose(
    repository: RatesRepository,
    code: String,
    textState: MutableState<String>,
    onClose: () -> Unit,
) {
    // The text is read when the block runs; on failure onClose is skipped.
    if (saveSafely { repository.setUserRate(code, textState.value) }) onClose()
}
