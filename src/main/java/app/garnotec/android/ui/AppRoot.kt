/*
 * Gates the UI on startup: it waits for the deferred database, shows an error screen if opening
 * threw, then builds services once per database and watches the current book. With no book it
 * shows the first-launch screen, otherwise the main pager along with any pending cheque id. Each
 * stage returns early and draws again when its state arrives.
 */
package app.garnotec.android.ui

import android.app.Application
import android.util.Log
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garnotec.android.R
import app.garnotec.android.data.Book
import app.garnotec.android.ui.launch.FirstLaunchScreen
import com.powersync.PowerSyncDatabase
import kotlinx.coroutines.flow.map

/** App-level navigation: first-run choice → the swipeable features. */
@Composable
fun AppRoot(
    database: kotlinx.coroutines.Deferred<PowerSyncDatabase>,
    pendingChequeId: String?,
    onPendingHandled: () -> Unit,
) {
    // Set from inside the produceState coroutine, so a startup failure persists across
    // recompositions and keeps the error screen showing.
    var startFailed by remember { mutableStateOf(false) }
    val opened by produceState<PowerSyncDatabase?>(initialValue = null) {
        try {
            value = database.await()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "startup failed", e)
            startFailed = true
        }
    }
    if (startFailed) {
        StartFailedScreen()
        return
    }
    // Null while the database is still pending, so nothing is drawn until it resolves.
    val db = opened ?: return

    val context = LocalContext.current.applicationContext as Application
    val services = remember(db) { Services.create(context, db) }
    val books = services.books
    // Wrapping each value in CurrentBook separates "not loaded yet" (null state) from "loaded but
    // no book" (null book), and remember(books) keeps the same flow across recompositions.
    val current by remember(books) { books.currentBook().map { CurrentBook(it) } }
        .collectAsState(initial = null)
    // Draws nothing until the flow's first emission.
    val loaded = current ?: return
    val book = loaded.book

    if (book == null) {
        FirstLaunchScreen(books)
    } else {
        MainPager(book, services, pendingChequeId, onPendingHandled)
    }
}

/** Shown when opening the database fails at startup. */
@Composable
private fun StartFailedScreen() {
    androidx.compose.foundation.layout.Box(
        modifier = androidx.compose.ui.Modifier
            .fillMaxSize()
            .padding(32.dp),
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        Text(
            text = androidx.compose.ui.res.stringResource(R.string.app_start_failed),
            fontSize = 18.sp,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            lineHeight = 26.sp,
        )
    }
}

private const val TAG = "AppRoot"
