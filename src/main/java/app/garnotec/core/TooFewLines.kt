package app.garnotec.core

/** An entry with too few lines. */
public data object TooFewLines : EntryError
