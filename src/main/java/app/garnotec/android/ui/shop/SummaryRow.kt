package app.garnotec.android.ui.shop

/** One figure in the strip. [amountMinor] is null when the total could not be converted. */
internal data class SummaryRow(
    val kind: SummaryRowKind,
    val count: Int,
    val amountMinor: Long?,
    val isConverted: Boolean,
)
