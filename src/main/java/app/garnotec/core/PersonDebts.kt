package app.garnotec.core

import kotlin.math.sign

/**
 * Each person's open position per currency, folded from the receivable and payable lines of
 * the non-deleted entries in date order, dated by the first move of the current run. A run
 * that nets to zero appears nowhere; a run that crosses zero opens fresh.
 *
 * [dueDates] maps entry id to that entry's due date; each move passes its entry's due date
 * (or none) on to the run.
 */
fun personDebts(
    entries: List<LedgerEntry>,
    dueDates: Map<String, String>
): List<PersonDebt> {
    val runs = mutableMapOf<PersonCurrency, DebtRun>()
    for (entry in entries.inDebtOrder()) {
        for ((key, debtDelta) in debtChanges(entry)) {
            val run = runs[key]
            val started = run?.netMinor ?: 0L
            val settled = saturatingAdd(started, debtDelta)
            // This is true only for strictly opposite signs. Landing exactly on zero gives sign 0
            // and is not a crossing. For example, 500 with -800 settles at -300, and 1 × -1 < 0.
            val crossedZero = started.sign * settled.sign < 0
            val due = dueDates[entry.id]
            // A run left at zero stays in the map, so its next move starts fresh with this entry's
            // date.
            if (run == null || started == 0L || crossedZero) {
                // First move of a run, or one that crossed zero:
                // a fresh position, its age reset to this entry.
                runs[key] = DebtRun(entry.occurredOn, settled, due)
            } else {
                run.apply(debtDelta, due)
            }
        }
    }
    // Zero runs are kept during the fold so later moves can reopen them. They are dropped only
    // here.
    return runs.filterValues { it.netMinor != 0L }
        .map { (key, run) ->
            PersonDebt(key.personId, key.currency, run.netMinor, run.since, run.nextDue)
        }
        .sortedWith(listedOrder)
}

/**
 * The open balance a person's entry is measured against — the position the history
 * carries *before* that entry. Zero when nothing comes before it.
 */
fun openBalanceBefore(
    entries: List<LedgerEntry>,
    personId: String,
    currency: String,
    entryId: String
): Long {
    val key = PersonCurrency(personId, currency)
    var open = 0L
    for (entry in entries.inDebtOrder()) {
        // The entry's own lines are excluded. If the id is not among the non-deleted entries, the
        // whole history is summed.
        if (entry.id == entryId) break
        open = saturatingAdd(open, debtChanges(entry)[key] ?: 0L)
    }
    return open
}

/** The non-deleted entries, oldest first. */
private fun List<LedgerEntry>.inDebtOrder(): List<LedgerEntry> =
    filter { !it.deleted }.sortedWith(compareBy { it.occurredOn })

/** How much an entry moves each person's position, per currency. */
private fun debtChanges(entry: LedgerEntry): Map<PersonCurrency, Long> {
    val changes = mutableMapOf<PersonCurrency, Long>()
    for (line in entry.lines) {
        val personId = personIdOf(line.account) ?: continue
        val key = PersonCurrency(personId, line.currency)
        changes[key] = saturatingAdd(changes.getOrDefault(key, 0L), line.minor)
    }
    return changes
}

/**
 * A receivable and a payable with the same id map to one key, so they net against each other.
 */
private fun personIdOf(account: String): String? =
    listOf("receivable:", "payable:").firstNotNullOfOrNull { prefix ->
        if (account.startsWith(prefix)) account.removePrefix(prefix) else null
    }

/** Positive nets first, then by due date (undated last), oldest first, then by id and currency. */
private val listedOrder: Comparator<PersonDebt> =
    compareBy(
        { it.netMinor < 0L },
        { it.nextDue ?: "~" },
        { it.since },
        { it.personId },
        { it.currency }
    )
