package app.garnotec.core

/** An entry whose [kind] is not recognised. */
public data class UnknownKind(
    val kind: String,
) : EntryError
