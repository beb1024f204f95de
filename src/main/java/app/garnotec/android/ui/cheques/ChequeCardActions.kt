package app.garnotec.android.ui.cheques

/** Everything the open card can do. */
class ChequeCardActions(
    val onCleared: () -> Unit,
    val onBounced: () -> Unit,
    val onUndo: () -> Unit,
    val onEdit: () -> Unit,
    val onDelete: () -> Unit,
    val onBackToWaiting: () -> Unit,
    val onBouncedAfterClearing: () -> Unit,
    val onReplace: () -> Unit,
    val onReminderOff: () -> Unit,
)
