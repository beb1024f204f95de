package app.garnotec.android.ui.debts

import androidx.compose.runtime.MutableState
import app.garnotec.android.ui.Services

/**
 * Checks whether [typed] is already taken in the book [bookId], passing
 * [personId] as the person being renamed, and stores the answer in [isTaken].
 */
internal suspend fun checkNameTaken(services: Services, bookId: String, typed: String, personId: String, isTaken: MutableState<Boolean>) {
    // Runs the lookup first and assigns its result; if the lookup throws, [isTaken] keeps its
    // previous value.
    isTaken.value = services.people.isNameTaken(bookId, typed, personId)
}
