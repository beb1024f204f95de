package app.garnotec.android.ui.home

// Picks the directional key a transfer reads in, by the place the money goes
// to: the drawer phrasing for the shop workspace, the cash one otherwise.
fun transferDirectionKey(toPlace: String, isShop: Boolean): String = when {
    // The bank check comes first, so the shop setting only picks the wording.
    toPlace == "bank" && isShop -> "transfer.dir.drawer_to_bank"
    toPlace == "bank" -> "transfer.dir.cash_to_bank"
    isShop -> "transfer.dir.bank_to_drawer"
    else -> "transfer.dir.bank_to_cash"
}
