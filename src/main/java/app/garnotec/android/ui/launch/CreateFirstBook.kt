package app.garnotec.android.ui.launch

import android.util.Log
import androidx.compose.runtime.MutableState
import app.garnotec.android.data.BookRepository
import app.garnotec.android.data.BookType
import java.util.concurrent.CancellationException

/**
 * Creates the first book of the chosen type and currency, named by the catalog key of its type.
 *
 * A cancelled coroutine is not an error and is rethrown; any other exception is logged and marks
 * the start as failed.
 */
internal suspend fun createFirstBook(
    repository: BookRepository,
    bookType: MutableState<BookType>,
    currency: MutableState<String>,
    isStarting: MutableState<Boolean>,
    startFailed: MutableState<Boolean>,
) {
    try {
        repository.createBook(
            bookType.value,
            currency.value,
            "book.default_name.${bookType.value.raw}",
        )
    } catch (cancelled: CancellationException) {
        // Rethrown so cancellation keeps propagating rather than being caught below and reported
        // as a failed start.
        throw cancelled
    } catch (error: Exception) {
        Log.e("FirstLaunch", "createBook failed", error)
        // Only the failure path changes the flags; a successful create leaves them as they are.
        isStarting.value = false
        startFailed.value = true
    }
}
