/*
 * Kinds of due-date phrase, each with its raw string name.
 */
package app.garnotec.core

enum class DueKind(val raw: String) {
    Today("today"),
    Tomorrow("tomorrow"),
    InDays("inDays"),
    OverdueDays("overdueDays"),
}
