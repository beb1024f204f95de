/*
 * Names the two times a cheque reminder can fire.
 */
package app.garnotec.android.data

enum class ReminderMoment { BEFORE, ON_DAY }
