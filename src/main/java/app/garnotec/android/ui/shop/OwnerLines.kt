package app.garnotec.android.ui.shop

/** The owner-investor lines on the shop Home: withdrawals and capital. */
class OwnerLines(
    val onWithdrawals: () -> Unit,
    val onCapital: () -> Unit,
)
