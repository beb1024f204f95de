package app.garnotec.android.ui.cheques

import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.garnotec.android.R
import app.garnotec.android.data.reconcileQuietly
import app.garnotec.android.ui.Services
import app.garnotec.android.ui.form.ChoiceSheet
import app.garnotec.android.ui.form.PrimaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Notification affordances for the cheques screen: the reminder prompt, the denied sheet and
 * the reminder-off sheet. The user can always dismiss without asking.
 */

/** Android 13+ grants notifications only through a runtime prompt this render can show. */
private val CAN_ASK_IN_APP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

/**
 * Decide whether to ask for notification permission before scheduling the first reminder.
 *
 * True ONLY when notifications are not allowed, the user has never seen our pre-permission
 * explainer and the system dialog has never been requested.
 */
suspend fun shouldOpenFirstReminderPrompt(services: Services): Boolean {
    // Checked first so a user who already allows notifications is never prompted, whatever the two
    // stored flags say.
    if (services.reminders.notificationsAllowed()) return false
    if (services.settings.hasShownReminderPrompt()) return false
    return isPermissionUndecided(services)
}

/** True when the user can still be shown the system dialog (i.e. not yet answered it). */
private suspend fun isPermissionUndecided(services: Services): Boolean =
    // Pre-33 grants notifications silently, so there is never anything to decide in-app.
    CAN_ASK_IN_APP && !services.settings.hasRequestedNotifications()

@Composable
fun ReminderPrompt(services: Services, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The grant result is not read: grant and denial both take the same path.
    val requestPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        // Record that we asked, so a later decline re-offers Settings rather than this sheet.
        scope.launch {
            services.settings.markNotificationsRequested()
            // The user may just have granted: reconcile reminders right away.
            reconcileQuietly(services.reminders)
            // Runs only after the flag write and reconcile finish, so the sheet closes once both
            // are done.
            finishReminderPrompt(scope, onDone, services)
        }
    }
    ChoiceSheet(
        title = stringResource(R.string.reminders_ask_title),
        body = stringResource(R.string.reminders_ask_body),
        testTagPrefix = "reminder-prompt",
        dismissLabel = stringResource(R.string.reminders_ask_later),
        onDismiss = { finishReminderPrompt(scope, onDone, services) },
    ) {
        PrimaryButton(
            label = stringResource(R.string.reminders_ask_yes),
            enabled = true,
            testTag = "reminder-yes",
            onClick = {
                if (CAN_ASK_IN_APP) {
                    // POST_NOTIFICATIONS exists only on API 33+, hence the guard. On older
                    // versions the button just closes the sheet.
                    requestPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                } else finishReminderPrompt(scope, onDone, services)
            },
        )
    }
}

/**
 * Every exit from the prompt goes through here, so shouldOpenFirstReminderPrompt returns false
 * afterwards whichever choice was made.
 */
private fun finishReminderPrompt(
    scope: CoroutineScope,
    onDone: () -> Unit,
    services: Services,
) {
    scope.launch {
        // A failed write is swallowed so onDone still runs and the sheet always closes.
        runCatching { services.settings.markReminderPromptShown() }
        onDone()
    }
}

/** Notifications were declined — route to the app's notification settings. */
@Composable
fun ReminderDeniedSheet(onDone: () -> Unit) {
    val context = LocalContext.current
    ChoiceSheet(
        title = stringResource(R.string.reminders_denied),
        body = null,
        testTagPrefix = "reminder-denied",
        onDismiss = onDone,
    ) {
        PrimaryButton(
            label = stringResource(R.string.reminders_open_settings),
            enabled = true,
            testTag = "reminder-open-settings",
            onClick = {
                context.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                )
                onDone()
            },
        )
    }
}

/**
 * Which sheet is shown depends on the permission state, read once on open: undecided re-offers
 * the ask ([ReminderPrompt]); decided shows the route to Settings ([ReminderDeniedSheet]).
 */
@Composable
fun ReminderOffSheet(services: Services, onDone: () -> Unit) {
    // Null means the read is pending, so neither sheet appears before the answer is known.
    val undecided = remember { mutableStateOf<Boolean?>(null) }
    // Keyed on Unit, so this reads once per entry into composition. It does not re-read while the
    // sheet stays open.
    LaunchedEffect(Unit) { undecided.value = isPermissionUndecided(services) }
    when (undecided.value) {
        null -> Unit // nothing is shown until the read completes
        true -> ReminderPrompt(services = services, onDone = onDone)
        false -> ReminderDeniedSheet(onDone = onDone)
    }
}
