/*
 * Stores the search field's placeholder and leading icon as fixed composable lambdas on an object,
 * so callers pass the same two lambda instances each time.
 */
package app.garnotec.android.ui.activity

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garnotec.android.R
import app.garnotec.android.ui.theme.muted

/** Placeholder and leading icon of the activity screen's search field. */
object ActivityScreenContent {
    /**
     * The text is resolved inside the lambda when it is composed, so it follows the current
     * locale.
     */
    val searchPlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.activity_search), fontSize = 16.sp)
    }

    /**
     * A null contentDescription marks the icon as decorative for accessibility services. It is
     * drawn at 22 dp in the theme's muted tint.
     */
    val searchIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_search),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = muted,
        )
    }
}
