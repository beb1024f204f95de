/*
 * Successful posting outcome wrapping the built entry; refusals come back as Rejected instead.
 */
package app.garnotec.core

data class Posted(
    val entry: Entry
) : PostingResult
