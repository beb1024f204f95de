/*
 * Keeps the close button's label as one stored composable lambda with a RowScope receiver, the
 * shape Material 3 button content slots take.
 */
package app.garnotec.android.ui.activity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import app.garnotec.android.R
import app.garnotec.android.ui.theme.green

/** Content of the entry sheet's close button. */
object EntrySheetContent {
    /**
     * Shows the settings_close string resource in the theme's green at 16 sp.
     */
    val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_close), color = green, fontSize = 16.sp)
    }
}
