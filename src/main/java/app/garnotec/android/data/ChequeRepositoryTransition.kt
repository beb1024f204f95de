/*
 * Moves one cheque to a new status inside a single PowerSyncTransaction, posting a cleared or
 * reversing ledger entry when the chosen transition calls for one. The allowed moves come from
 * chequeTransition. This code reads the live cheque and its earlier cleared entry, writes any new
 * entries through insertChequeEntry, and ends with one UPDATE of the cheque row, whose result it
 * returns.
 */
package app.garnotec.android.data

import app.garnotec.core.ChequeAction
import app.garnotec.core.ChequeDirection
import app.garnotec.core.ChequePosting
import app.garnotec.core.chequeClearedEntry
import app.garnotec.core.chequeReversedEntry
import app.garnotec.core.chequeTransition
import app.garnotec.core.Entry
import app.garnotec.core.timestampNow

import com.powersync.db.internal.PowerSyncTransaction

import java.util.UUID

/**
 * Applies a cheque action inside the given transaction:
 * transition validated → optional ledger entry → cleanup on BackToWaiting → status update.
 */
internal suspend fun runChequeTransition(
    transaction: PowerSyncTransaction,
    id: String,
    action: ChequeAction,
    today: String,
    device: String,
): Long {
    val cheque = transaction.liveCheque(id)
    // priorEntry is null when no cleared id is stored or when liveEntry returns nothing for that
    // id, and chequeTransition sees this as hasClearedEntry.
    val priorEntry = cheque.clearedEntryId?.let { transaction.liveEntry(it) }
    val transition = chequeTransition(cheque.status, action, hasClearedEntry = priorEntry != null)
        ?: error("${action.raw} is not allowed for a ${cheque.status} cheque")

    var clearedEntryId = cheque.clearedEntryId
    var reversedEntryId = cheque.reversedEntryId

    when (transition.posting) {
        ChequePosting.Cleared -> {
            // first throws if the stored direction string matches no ChequeDirection raw value,
            // which aborts the whole transition.
            val direction = ChequeDirection.entries.first { it.raw == cheque.direction }
            val entry = chequeClearedEntry(
                    id = UUID.randomUUID().toString(),
                    direction = direction,
                    personId = cheque.personId,
                    amountMinor = cheque.amountMinor,
                    currency = cheque.currency,
                    categoryId = cheque.categoryId,
                ).entryOrThrow()
            clearedEntryId = transaction.insertChequeEntry(cheque, entry, today, device)
        }

        ChequePosting.Reversed -> {
            // The !! assumes chequeTransition picks Reversed only when hasClearedEntry was true;
            // if priorEntry is null, it throws.
            val reversed = chequeReversedEntry(UUID.randomUUID().toString(), priorEntry!!).entryOrThrow()
            reversedEntryId = transaction.insertChequeEntry(cheque, reversed, today, device)
            if (cheque.ownsDebtEntry) {
                transaction.executeAsync(
                    "UPDATE cheques SET owns_debt_entry = 0 WHERE id = ?",
                    listOf(id),
                )
            }
        }

        ChequePosting.None -> Unit
    }

    // BackToWaiting releases the owned debt and soft-deletes the cheque's ledger entries.
    val backToWaiting = action == ChequeAction.BackToWaiting
    if (backToWaiting) {
        transaction.releaseOwnedDebt(cheque, device)
        // The ids may include an entry inserted earlier in this same call, so that entry is
        // soft-deleted before the cheque row is updated.
        listOfNotNull(clearedEntryId, reversedEntryId).forEach { entryId ->
            softDeleteEntry(transaction, entryId, device)
        }
        clearedEntryId = null
        reversedEntryId = null
    }

    // status_on takes the caller's today string, while updated_at takes timestampNow(); the Long
    // that executeAsync returns is passed back to the caller.
    return transaction.executeAsync(
        "UPDATE cheques SET status = ?, cleared_entry_id = ?, reversed_entry_id = ?, " +
            "status_on = ?, updated_at = ? WHERE id = ?",
        listOf(
            transition.newStatus,
            clearedEntryId,
            reversedEntryId,
            today,
            timestampNow(),
            id,
        ),
    )
}
