package app.garnotec.core

/** What posting an owned record yields: the entry, or the reason it is refused. */
sealed interface PostingResult
