/*
 * Holds a mutable remaining amount and an optional due-on string.
 */
package app.garnotec.core

internal class OpenEntry(
    var remaining: Long,
    val dueOn: String?,
)
