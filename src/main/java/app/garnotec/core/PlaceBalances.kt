package app.garnotec.core

/** Both places' balances, kept apart — never a cash-and-bank sum. */
data class PlaceBalances(val cash: PlaceBalance, val bank: PlaceBalance)
