/*
 * Stores button labels, a note label and a numeric placeholder as composable lambdas in one
 * object, each created once and read as a property value. The RowScope receivers let the button
 * labels fill row-scoped content slots.
 */
package app.garnotec.android.ui.form

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import app.garnotec.android.R
import app.garnotec.android.ui.theme.green

/** Shared content lambdas for the buttons and fields of the form parts. */
object FormPartsContent {
    /**
     * Draws the shared cancel string in the theme's green at 16 sp, while cancelLabel shows the
     * same string with default styling.
     */
    internal val cancelLabelGreen: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel), color = green, fontSize = 16.sp)
    }

    /**
     * A literal zero at 26 sp, not a string resource, so it reads the same in every locale.
     */
    internal val zeroPlaceholder: @Composable () -> Unit = {
        Text("0", fontSize = 26.sp)
    }

    internal val okLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_ok))
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel))
    }

    internal val noteLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.entry_note))
    }

    /**
     * Shows the same text as okLabel but is a separate lambda value, as noteCancelLabel is to
     * cancelLabel.
     */
    internal val noteOkLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_ok))
    }

    internal val noteCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel))
    }
}
