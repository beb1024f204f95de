/*
 * Pairs a word's text with an optional amount prefix, which may be null.
 */
package app.garnotec.core

internal class QueryWord(val text: String, val amountPrefix: String?)
