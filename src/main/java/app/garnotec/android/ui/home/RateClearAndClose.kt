package app.garnotec.android.ui.home

import app.garnotec.android.data.RatesRepository

// Clear-and-dismiss: the user's rate for the currency is removed
// and the sheet closes only when saveSafely reports success.
internal suspend fun clearRateAndClose(
    repository: RatesRepository,
    code: String,
    onClose: () -> Unit,
) {
    // A failed clear skips onClose, so the sheet stays open.
    if (saveSafely { repository.clearUserRate(code) }) onClose()
}
