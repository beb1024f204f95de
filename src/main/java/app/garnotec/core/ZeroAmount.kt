package app.garnotec.core

/** An entry whose amount is zero. */
public data object ZeroAmount : EntryError
