/*
 * Category record pairing an id with a display name and removed flag.
 */
package app.garnotec.core

data class NamedCategory(val id: String, val shownName: String, val isRemoved: Boolean)
