/*
 * Holds fixed pieces of composable content made from string resources: delete and cancel labels, a
 * removal body text and a name label. Three are row-scoped and two take no receiver, so each fits
 * only a slot of the matching type. None reads state, so each value is built once and reused on
 * every use.
 */
package app.garnotec.android.ui.entry

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import app.garnotec.android.R
import app.garnotec.android.ui.theme.red

internal object CategorySheetContent {
  /**
   * Only this label is tinted red, which sets the destructive choice apart from the plain Cancel
   * label.
   */
  internal val deleteLabel: @Composable() (RowScope.() -> Unit) = { Text(text = stringResource(R.string.common_delete), color = red) }

  internal val cancelLabel: @Composable() (RowScope.() -> Unit) = { Text(text = stringResource(R.string.common_cancel)) }

  /**
   * Takes no RowScope receiver, so it suits a slot for body text rather than row content.
   */
  internal val removeBody: @Composable () -> Unit = { Text(text = stringResource(R.string.categories_remove_body)) }

  internal val namePlaceholder: @Composable () -> Unit = { Text(text = stringResource(R.string.categories_name)) }

  /**
   * Fixed at 16sp semibold with maxLines = 1, so the cancel label stays on a single line and never
   * wraps.
   */
  internal val cancelTileLabel: @Composable() (RowScope.() -> Unit) = { Text(
      text = stringResource(R.string.common_cancel),
      fontSize = 16.sp,
      fontWeight = FontWeight.SemiBold,
      maxLines = 1,
  ) }
}
