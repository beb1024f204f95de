package app.garnotec.android.ui.shop

/** The tile's presentation. */
internal sealed interface TileState {
    /** The place's figure in the base. [isConverted] means a rate was applied. */
    data class Amount(val minor: Long, val isConverted: Boolean) : TileState

    /** No rate into the base was found; [currency] names the missing one, if known. */
    data class CannotConvert(val currency: String?) : TileState
}
