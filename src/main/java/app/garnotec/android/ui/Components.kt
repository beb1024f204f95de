/*
 * Provides a rounded, selectable tile that behaves as a radio option, and a row of language
 * toggles built from it. LanguageButtons reads the current configuration to find the active
 * language and lays out one button per AppLanguage entry. Each button passes its language to
 * switchLanguage on click. LanguageButton wraps Choice at a fixed height with a centred label
 * whose colour and weight follow selection, while Choice draws its fill and border from the same
 * flag and sets a test tag.
 */
package app.garnotec.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garnotec.android.AppLanguage
import app.garnotec.android.R
import app.garnotec.android.currentLanguage
import app.garnotec.android.switchLanguage
import app.garnotec.android.ui.theme.border
import app.garnotec.android.ui.theme.card
import app.garnotec.android.ui.theme.green

@Composable
fun Choice(
    selected: Boolean,
    onClick: () -> Unit,
    tag: String,
    modifier: Modifier = Modifier,
    cornerRadius: Int = 12,
    selectedFill: Color = green,
    selectedBorderWidth: Int = 1,
    content: @Composable BoxScope.() -> Unit,
) {
    // The same shape drives both the clip and the border, so the outline follows the clipped
    // corners.
    val shape = RoundedCornerShape(cornerRadius.dp)
    // An unselected tile always gets a 1 dp outline in the border colour, whatever
    // selectedBorderWidth is. For example, with selectedBorderWidth = 2 a selected tile gets a 2
    // dp green outline and an unselected one keeps 1 dp.
    Box(
        modifier = modifier
            .testTag(tag)
            .clip(shape)
            .background(if (selected) selectedFill else card)
            .border(BorderStroke(if (selected) selectedBorderWidth.dp else 1.dp, if (selected) green else border), shape)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick),
        content = content,
    )
}

@Composable
fun LanguageButtons() {
    val configuration = LocalConfiguration.current
    // Because the configuration is read during composition, a configuration change recomposes the
    // row and moves the highlight to the new language.
    val activeLanguage = currentLanguage(configuration)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        AppLanguage.entries.forEach { language ->
            val selected = language == activeLanguage
            // Modifier.weight(1f) gives every entry an equal share of the row width left after the
            // 8 dp gaps.
            LanguageButton(
                language = language,
                selected = selected,
                modifier = Modifier.weight(1f),
                onClick = { switchLanguage(language) },
            )
        }
    }
}

@Composable
private fun LanguageButton(language: AppLanguage, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Every language other than ARABIC falls through to the English label.
    val label = if (language == AppLanguage.ARABIC) R.string.launch_language_ar else R.string.launch_language_en
    // The test tag is built from language.code, so each language gets its own tag such as
    // "language-" followed by that code.
    Choice(selected, onClick, "language-${language.code}", modifier.height(48.dp)) {
        Text(
            stringResource(label),
            Modifier.align(Alignment.Center).padding(horizontal = 8.dp),
            color = if (selected) Color.White else Color.Unspecified,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            fontSize = 16.sp,
        )
    }
}
