/*
 * Wraps a PostingError so it can be returned as a PostingResult.
 */
package app.garnotec.core

data class Rejected(val error: PostingError) : PostingResult
