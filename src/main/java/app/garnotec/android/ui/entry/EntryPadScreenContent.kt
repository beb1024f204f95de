/*
 * Holds fixed composable content for the entry pad screen: an owner selector label with a chevron,
 * two separate OK/Cancel label pairs, a note label, an add icon and an undo label. Row-scoped
 * values use RowScope members such as weight, so they can only be placed into row slots. None
 * reads state, so each value is built once and reused.
 */
package app.garnotec.android.ui.entry

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garnotec.android.R
import app.garnotec.android.ui.theme.deepGreen
import app.garnotec.android.ui.theme.muted

internal object EntryPadScreenContent {
  /**
   * weight(1f, fill = false) caps the owner text at the row width left after the 4dp spacer and
   * the 18dp chevron, without stretching it. FitText gets 15sp with a 7.5sp floor, half the normal
   * size.
   */
  internal val ownerSelectorLabel: @Composable() (RowScope.() -> Unit) = {
    FitText(
        text = stringResource(R.string.entry_owner),
        modifier = Modifier.weight(1f, fill = false),
        fontSize = 15.sp,
        minFontSize = 7.5.sp,
        fontWeight = FontWeight.Medium,
    )
    Spacer(modifier = Modifier.width(4.dp))
    Icon(painter = painterResource(R.drawable.ic_chevron_down), contentDescription = null, modifier = Modifier.size(18.dp))
  }

  /**
   * This OK/Cancel pair matches the note pair below but is kept as separate values, so each slot
   * gets its own instance.
   */
  internal val okLabel: @Composable() (RowScope.() -> Unit) = { Text(text = stringResource(R.string.common_ok)) }

  internal val cancelLabel: @Composable() (RowScope.() -> Unit) = { Text(text = stringResource(R.string.common_cancel)) }

  /**
   * Plain composable without a row receiver, used as the note label.
   */
  internal val noteLabel: @Composable () -> Unit = { Text(text = stringResource(R.string.entry_note)) }

  internal val noteOkLabel: @Composable() (RowScope.() -> Unit) = { Text(text = stringResource(R.string.common_ok)) }

  internal val noteCancelLabel: @Composable() (RowScope.() -> Unit) = { Text(text = stringResource(R.string.common_cancel)) }

  /**
   * A 20dp add icon tinted muted; it carries no text, and its contentDescription is null.
   */
  internal val addCategoryIcon: @Composable() (RowScope.() -> Unit) = {
    Icon(
        painter = painterResource(R.drawable.ic_add),
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = muted,
    )
  }

  /**
   * The undo label is drawn 15sp bold in deepGreen, which sets it apart from the plain labels.
   */
  internal val undoLabel: @Composable() (RowScope.() -> Unit) = { Text(
      text = stringResource(R.string.entry_undo),
      color = deepGreen,
      fontSize = 15.sp,
      fontWeight = FontWeight.Bold,
  ) }
}
