package app.garnotec.android.ui.debts

import app.garnotec.android.ui.cheques.CardNotice

/**
 * What a card is temporarily showing: its notice, and whether undoing its
 * delete failed.
 */
internal data class CardFeedback(
    val notice: CardNotice? = null,
    val hasUndoFailed: Boolean = false,
)
