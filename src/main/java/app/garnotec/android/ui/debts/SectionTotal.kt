package app.garnotec.android.ui.debts

/**
 * A section's total in minor units; [isApproximate] marks a total that is
 * not exact.
 */
data class SectionTotal(val minor: Long, val isApproximate: Boolean)
