package app.garnotec.core

/** Entries grouped under one calendar day, in their on-screen order. */
data class ActivityDay(val day: String, val entryIds: List<String>)
