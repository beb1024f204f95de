package app.garnotec.core

/** The user actions a cheque status moves through. */
enum class ChequeAction(val raw: String) { Clear("clear"), Bounce("bounce"), BackToWaiting("backToWaiting"), BounceAfterClearing("bounceAfterClearing") }
