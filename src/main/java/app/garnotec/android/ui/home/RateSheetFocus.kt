package app.garnotec.android.ui.home

import androidx.compose.ui.focus.FocusRequester

// The sheet opens with the rate field holding focus.
internal suspend fun requestRateSheetFocus(focus: FocusRequester) {
    // Called from a coroutine; requestFocus itself returns without suspending.
    focus.requestFocus()
}
