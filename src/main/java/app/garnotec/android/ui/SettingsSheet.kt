/*
 * Shows a modal bottom sheet with a settings title, a language heading followed by
 * LanguageButtons, and a full-width close row. Dismissing the sheet and tapping the close row both
 * call the same onClose callback. The caller therefore owns whether the sheet is visible and must
 * stop composing it when onClose fires.
 */
package app.garnotec.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garnotec.android.R
import app.garnotec.android.ui.theme.muted

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsSheet(onClose: () -> Unit) {
    // onDismissRequest only reports the request; the sheet stays on screen until the caller
    // removes this composable.
    ModalBottomSheet(onDismissRequest = onClose) {
        // navigationBarsPadding keeps the content, including the close row, above the system
        // navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 8.dp)
                .testTag("settings-sheet"),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(stringResource(R.string.settings_title), fontSize = 18.sp, fontWeight = FontWeight.Bold)

            Text(
                stringResource(R.string.settings_language),
                color = muted,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            LanguageButtons()

            // clickable comes before padding, so the 14dp vertical padding lies inside the touch
            // area and enlarges it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onClose() }
                    .padding(vertical = 14.dp)
                    .testTag("settings-close"),
            ) {
                Text(
                    stringResource(R.string.settings_close),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.align(Alignment.Center),
                )
            }
        }
    }
}
