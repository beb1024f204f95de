package app.garnotec.core

/** Why an entry fails validation. */
sealed interface EntryError
