package app.garnotec.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.garnotec.android.reminders.EXTRA_CHEQUE_ID
import app.garnotec.android.ui.AppRoot
import app.garnotec.android.ui.theme.GarnotecTheme

/** Hosts the app's Compose UI. */
class MainActivity : AppCompatActivity() {
    // The cheque an incoming intent asked to open, until the root has shown it.
    private var pendingChequeId: String? by mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launch intent is consumed once, on a fresh start. A recreation must NOT consume it again: the extra
        // would still be in the intent, and would push the cheque a second time.
        if (savedInstanceState == null) {
            // Null when the launching intent carries no cheque extra.
            pendingChequeId = intent.getStringExtra(EXTRA_CHEQUE_ID)
        }

        // Passed on as an unawaited Deferred, so onCreate never blocks on opening the database.
        val database = (application as GarnotecApp).database

        setContent {
            GarnotecTheme {
                // pendingChequeId is Compose state, so a later value from onNewIntent recomposes
                // AppRoot with it.
                AppRoot(
                    database = database,
                    pendingChequeId = pendingChequeId,
                    onPendingHandled = { pendingChequeId = null },
                )
            }
        }
    }

    /**
     * When the app is already running, a new intent lands here instead of [onCreate]. Store the cheque id, if any;
     * the root notices and clears it once shown.
     *
     * The `intent` property is updated too, so anything later reading it sees this intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, the intent property would keep returning the launch intent.
        setIntent(intent)
        // An intent without the extra leaves any not-yet-shown cheque id in place rather than
        // clearing it.
        intent.getStringExtra(EXTRA_CHEQUE_ID)?.let { pendingChequeId = it }
    }
}
