/*
 * Pairs one waiting cheque with whether its due date precedes today.
 */
package app.garnotec.core

data class ComingUpItem(
    val cheque: Cheque,
    val isOverdue: Boolean,
)
