/*
 * Which side a debt falls on: owed to the user, or owed by them.
 */
package app.garnotec.android.ui.debts

enum class DebtDirection {
    OWED_TO_ME,

    I_OWE,
}
