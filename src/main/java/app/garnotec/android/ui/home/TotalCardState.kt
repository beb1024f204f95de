package app.garnotec.android.ui.home

// What the total card shows.
internal sealed interface TotalCardState {
    data object GridOnly : TotalCardState

    /**
     * Total is the only state carrying an amount and a rate note.
     */
    data class Total(
        val minor: Long,
        val note: RateNote,
    ) : TotalCardState

    data object NeedsConnection : TotalCardState

    data class NeedsRate(
        val currency: String,
    ) : TotalCardState
}
