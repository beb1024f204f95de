package app.garnotec.core

/** An account, its currency and an amount in minor units. */
data class AccountPiece(val account: String, val currency: String, val minor: Long)
