package app.garnotec.core

data class ComingUp(
    val items: List<ComingUpItem>,
    val inMinor: Long?,
    val outMinor: Long?,
    val unconverted: List<String>,
    val shortfallMinor: Long?,
    val inCount: Int,
    val outCount: Int,
    val inConverted: Boolean,
    val outConverted: Boolean,
)

/**
 * What's due soon: the waiting cheques due on or before [today] plus [horizonDays], ordered by
 * due date and id. A malformed [today] yields the empty result.
 *
 * Totals: received and written are reported independently, each converted over the cheques of
 * its own direction with the given rates. A direction with no convertible cheques sums to null;
 * `shortfallMinor` is set only when written exceeds received (a missing received total counts
 * as zero).
 */
internal fun comingUp(
    cheques: List<Cheque>,
    today: String,
    horizonDays: Int,
    base: String,
    ratesPerUSD: Map<String, String>,
): ComingUp {
    val horizon = parseCalendarDate(today)
        ?.plusDays(horizonDays.toLong())
        ?.toString() ?: return ComingUp(emptyList(), null, null, emptyList(), null, 0, 0, false, false)

    /**
     * No lower bound, so overdue waiting cheques stay in. Dates compare as strings, which orders
     * them by date only when dueOn shares this fixed-width form. Id breaks ties within one day.
     */
    val due = cheques
        .filter { it.status == "waiting" && it.dueOn <= horizon }
        .sortedWith(compareBy({ it.dueOn }, { it.id }))

    val items = due.map { ComingUpItem(cheque = it, isOverdue = it.dueOn < today) }

    // Per-currency gate first: a currency whose rate doesn't convert drops out of both totals
    // and is reported in `unconverted`.
    val noRate = due
        .map { it.currency }
        .toSortedSet()
        .filter { baseCurrencyTotal(base, ratesPerUSD, listOf(Balance(it, 0))) !is
            ConversionResult.Ok }
    /**
     * Dropping failing currencies here keeps one missing rate from turning a whole direction's
     * total null.
     */
    val converted = due.filter { it.currency !in noRate }

    fun total(direction: String): Long? {
        val impact = converted
            .filter { it.direction == direction }
            .map { Balance(it.currency, it.amountMinor) }
        if (impact.isEmpty()) return null
        // A non-Ok conversion yields null rather than a number.
        return (baseCurrencyTotal(base, ratesPerUSD, impact) as? ConversionResult.Ok)?.minor
    }

    val inMinor = total("received")
    val outMinor = total("written")
    /**
     * Received 500 and written 800 give 300. No received total gives the full written total. Equal
     * totals give null.
     */
    val shortfall = if (outMinor != null && outMinor > (inMinor ?: 0)) outMinor - (inMinor ?: 0) else null

    /**
     * Counts cover every due cheque, including unconverted ones the totals leave out.
     */
    return ComingUp(
        items = items,
        inMinor = inMinor,
        outMinor = outMinor,
        unconverted = noRate,
        shortfallMinor = shortfall,
        inCount = due.count { it.direction == "received" },
        outCount = due.count { it.direction == "written" },
        // Whether a total involved converting a currency other than the base.
        inConverted = converted.any { it.direction == "received" && it.currency != base },
        outConverted = converted.any { it.direction == "written" && it.currency != base },
    )
}
