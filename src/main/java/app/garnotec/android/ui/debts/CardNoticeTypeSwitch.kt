package app.garnotec.android.ui.debts

import app.garnotec.android.ui.cheques.CardNotice
import java.util.Objects

// Matches a notice against the CardNotice cases, starting at case index startIndex:
// -1 for null, -2 when no remaining case matches.
object CardNoticeTypeSwitch {
  @JvmStatic
  fun switchDispatch(value: Any?, startIndex: Int): Int {
    // startIndex outside 0..2 throws; with startIndex = 2 a non-null value always yields -2.
    Objects.checkIndex(startIndex, 3)
    if (value == null) {
      return -1
    }
    when (startIndex) {
      0 -> if (value is CardNotice.Cleared) return 0
      1 -> {}
      else -> return -2
    }
    // Index 0 falls through here when value isn't Cleared.
    return if (value is CardNotice.Bounced) 1 else -2
  }
}
