/*
 * Holds shared composable content for the notice, kept as a value so it can be passed directly as
 * a slot.
 */
package app.garnotec.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import app.garnotec.android.R
import app.garnotec.android.ui.theme.deepGreen

// Label shown inside the notice's undo text button.
internal object NoticeContent {
    /**
     * The RowScope receiver fits a button's content slot, and stringResource resolves during
     * composition, so the label follows the current locale.
     */
    internal val undoLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.entry_undo), color = deepGreen, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
