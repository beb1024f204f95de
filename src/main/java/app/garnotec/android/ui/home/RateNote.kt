package app.garnotec.android.ui.home

// Which rates the total card's figure was worked out with.
sealed interface RateNote {
    // Today's rates.
    data object Today : RateNote

    // A rate set by the user takes part.
    data object Own : RateNote

    // Older rates, going back to `day`.
    data class Older(
        val day: String,
    ) : RateNote

    // No note to show.
    data object None : RateNote
}
