package app.garnotec.android.ui.entry

/**
 * إجراءات المالك على الشاشة: السحب ومسار رأس المال.
 */
internal class OwnerActions(
    val onWithdrawal: () -> Unit,
    val onCapital: () -> Unit,
)
