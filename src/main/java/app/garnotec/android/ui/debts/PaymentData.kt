package app.garnotec.android.ui.debts

import app.garnotec.android.data.ChequeRecord
import app.garnotec.core.LedgerEntry
import app.garnotec.core.PersonDebt

/** A person's name, debt blocks, waiting cheques and ledger, gathered in one read. */
internal class PaymentData(
    val personName: String,
    val blocks: List<PersonDebt>,
    val waitingCheques: List<ChequeRecord>,
    val ledger: List<LedgerEntry>,
)
