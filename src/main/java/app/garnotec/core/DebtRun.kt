package app.garnotec.core

import kotlin.math.sign

/**
 * One run of debt with a person: the net balance since [since] and the open
 * entries behind it, each with its own due date. Repayments settle the oldest
 * open entries first.
 */
@Suppress("MagicNumber") internal class DebtRun(
    val since: String,
    netMinor: Long,
    dueOn: String?,
) {
    var netMinor: Long = netMinor
    private val openEntries = ArrayDeque<OpenEntry>()

    init {
        // A zero opening net starts with no open entries.
        if (this.netMinor != 0L) {
            openEntries.add(OpenEntry(magnitude(this.netMinor), dueOn))
        }
    }

    /** Earliest open due date in this active generation. */
    val nextDue: String?
        get() = openEntries.mapNotNull { it.dueOn }.minOrNull()

    fun apply(changeMinor: Long, dueOn: String?) {
        if (changeMinor.sign == netMinor.sign) {
            // Like enlarges the one exposure. Record when its money is due.
            openEntries.add(
                OpenEntry(
                    magnitude(changeMinor),
                    dueOn,
                ),
            )
        } else {
            // A change of the opposite sign pays down the open entries, oldest first.
            payOldestFirst(magnitude(changeMinor))
        }
        netMinor = saturatingAdd(netMinor, changeMinor)
    }

    private fun payOldestFirst(amount: Long) {
        var remaining = amount
        // With entries of 300 and 200 and a payment of 400, the first is removed and the second
        // keeps 100.
        while (remaining > 0 && openEntries.isNotEmpty()) {
            val entry = openEntries.first()
            val settled = minOf(remaining, entry.remaining)
            remaining -= settled
            // Removing a settled entry lets nextDue move on to the next entry's date.
            if (settled == entry.remaining) {
                openEntries.removeFirst()
            } else {
                entry.remaining -= settled
            }
        }
    }
}
