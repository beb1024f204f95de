package app.garnotec.android.ui.shop

import app.garnotec.android.data.ChequeRecord
import app.garnotec.android.data.Person
import app.garnotec.core.LedgerEntry
import app.garnotec.core.PersonDebt

// Builds the Home surface's model from the ledger, cheques, people, debts and rates.
internal fun computeShopHome(
    ledger: List<LedgerEntry>,
    cheques: List<ChequeRecord>,
    people: List<Person>,
    debts: List<PersonDebt>,
    rates: Map<String, String>,
    base: String,
    today: String,
): ShopHomeModel = buildShopHomeModel(ledger, cheques, people, debts, rates, base, today)
