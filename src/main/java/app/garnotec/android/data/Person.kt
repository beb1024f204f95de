package app.garnotec.android.data

import java.io.Serializable

/** A contact of a book. */
data class Person(val id: String, val name: String) : Serializable
