package app.garnotec.android.ui.debts

import androidx.compose.runtime.MutableState

// The cleared section expands/collapses on demand.
internal class ToggleClearedAction(private val isClearedOpenState: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    // Each call flips the shared state, so repeat taps alternate open and closed.
    isClearedOpenState.value = !isClearedOpenState.value
  }
}
