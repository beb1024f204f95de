package app.garnotec.android.ui.debts

import app.garnotec.android.ui.cheques.CardNotice
import java.util.Objects

// Matches a notice against the CardNotice cases, starting at case index i:
// -1 for null, -2 when no remaining case matches.
object `PersonScreenKt$$ExternalSyntheticTypeSwitchClass62` {
  @JvmStatic
  fun switchDispatch(o: Any?, i: Int): Int {
    // i outside 0..2 throws; with i = 2 a non-null o always yields -2.
    Objects.checkIndex(i, 3)
    if (o == null) {
      return -1
    }
    when (i) {
      0 -> if (o is CardNotice.Cleared) return 0
      1 -> {}
      else -> return -2
    }
    // Index 0 falls through here when o isn't Cleared.
    return if (o is CardNotice.Bounced) 1 else -2
  }
}
