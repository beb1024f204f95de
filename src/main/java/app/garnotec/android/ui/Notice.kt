/*
 * Shows a transient confirmation bar for a saved, edited or deleted item, with an optional Undo
 * button. The sealed Notice interface carries only the nullable suspend undo action; NoticeBar
 * picks the localized message for each concrete notice type. Tapping Undo runs that action in a
 * coroutine tied to the composition. A successful undo calls onDone, while a thrown exception is
 * logged and shows a failure line under the bar. The busy and failed flags are remembered per
 * notice, so a new notice starts with both cleared.
 */
package app.garnotec.android.ui

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garnotec.android.R
import app.garnotec.android.ui.theme.clay
import app.garnotec.android.ui.theme.green
import app.garnotec.android.ui.theme.savedTint
import java.time.LocalDate
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/** A transient notice carrying an [undo] action for the action it reports. */
sealed interface Notice {
    /** Reverse the action this notice records. */
    val undo: (suspend () -> Unit)?
}

/**
 * onDone is called only after the undo action returns normally; the bar never dismisses itself.
 */
@Composable
fun NoticeBar(notice: Notice, onDone: () -> Unit, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    // Keyed on notice, so a failure flag from an earlier notice does not carry over to a newly
    // shown one.
    var undoFailed by remember(notice) { mutableStateOf(false) }
    var undoing by remember(notice) { mutableStateOf(false) }
    // Because Notice is sealed and this when is used as an expression, every new Notice subtype
    // needs a branch here or the code will not compile.
    val message = when (notice) {
        is EntrySavedNotice -> stringResource(
            R.string.entry_saved,
            moneyText(notice.amountMinor, notice.currency),
            notice.personName,
        )
        is OwnerSavedNotice -> stringResource(
            R.string.entry_saved,
            moneyText(notice.amountMinor, notice.currency),
            stringByKey(notice.labelKey),
        )
        is TransferSavedNotice -> stringResource(
            R.string.transfer_saved,
            moneyText(notice.amountMinor, notice.currency),
            stringByKey(notice.directionKey),
        )
        is EntryEditedNotice -> stringResource(
            R.string.activity_edit_saved,
            moneyText(notice.amountMinor, notice.currency),
            notice.title,
        )
        is EntryDeletedNotice -> stringResource(R.string.debts_deleted)
        is ChequeSavedNotice -> stringResource(
            R.string.cheques_saved,
            moneyText(notice.amountMinor, notice.currency),
            plainDay(notice.dueOn, LocalDate.now().toString()),
        )
    }
    // One shape is shared by the background and the border so the green outline follows the tinted
    // fill.
    val shape = RoundedCornerShape(28.dp)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .background(savedTint, shape)
                .border(1.5.dp, green, shape)
                .padding(start = 14.dp, end = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The message text already says what happened, so the icon is left out of
            // accessibility.
            Icon(painter = painterResource(R.drawable.ic_check), contentDescription = null, modifier = Modifier.size(22.dp), tint = green)
            // weight(1f) gives the text the width left between the icon and the Undo button. The
            // polite live region lets screen readers announce it without interrupting.
            Text(
                message,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                maxLines = 3,
                modifier = Modifier
                    .weight(1f)
                    .testTag("notice-text")
                    .semantics { liveRegion = LiveRegionMode.Polite },
            )
            // The Undo button appears only when the notice carries an undo action.
            notice.undo?.let { undo ->
                TextButton(
                    onClick = {
                        if (undoing) return@TextButton
                        scope.launch {
                            undoing = true
                            // Any failure or cancellation still reaches finally, so undoing cannot
                            // stay stuck at true.
                            try {
                                undo()
                                onDone()
                            } catch (failure: CancellationException) {
                                // Cancellation is rethrown, for example when the remembered scope
                                // is cancelled as the bar leaves composition, so it is not
                                // reported as a failed undo.
                                throw failure
                            } catch (failure: Exception) {
                                Log.e("NoticeBar", "undo failed", failure)
                                // This stays set until a different notice resets the remembered
                                // state, so the failure line remains visible even if the bar is
                                // kept.
                                undoFailed = true
                            } finally {
                                // Clearing the flag after a failure lets the user tap Undo again
                                // to retry.
                                undoing = false
                            }
                        }
                    },
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("notice-undo"),
                ) {
                    Text(stringResource(R.string.entry_undo), color = Color(0xFF151310), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        // The failure line sits below the bar in the column and uses a polite live region so the
        // failure is announced.
        if (undoFailed) {
            Text(
                stringResource(R.string.entry_undo_failed),
                color = clay,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
                modifier = Modifier
                    .testTag("notice-undo-failed")
                    .semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
    }
}
