package app.garnotec.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import app.garnotec.android.R

// Ground and ink
internal val ground        = Color(0xFFFBFAF7)  // cream page
internal val ink           = Color(0xFF2A2520)  // near-black text
internal val inkSoft       = Color(0xFF3D372F)  // secondary labels
internal val muted         = Color(0xFF6B645A)  // hints, units, helper text

// Greens
internal val green         = Color(0xFF2E6A4A)  // the accent
internal val deepGreen     = Color(0xFF1F4B34)
internal val greenTint     = Color(0xFFEEF6F0)

// Clay
internal val clay          = Color(0xFF9A4F2C)
internal val clayTint      = Color(0xFFFBF0E9)

// Red
internal val red           = Color(0xFFB3261E)
internal val redTint       = Color(0xFFFCEEEC)

// Saved confirmation
internal val savedTint     = Color(0xFFE4F0E7)

// Lines and fields
internal val card          = Color(0xFFFFFFFF)  // cards
/**
 * Same value as [disabledFill], but each is set separately, so changing one leaves the other as it
 * is.
 */
internal val hairline      = Color(0xFFECE9E2)  // dividers inside a card
internal val border        = Color(0xFFD9D4C9)
internal val dashedBorder  = Color(0xFFA39C90)

// Disabled
internal val disabledFill  = Color(0xFFECE9E2)
internal val disabledLabel = Color(0xFF7D766B)

/** Plex Sans Arabic at four weights: 400 / 500 / 600 / 700. */
internal val Plex = FontFamily(
    Font(R.font.ibm_plex_sans_arabic_regular,   FontWeight.Normal),
    Font(R.font.ibm_plex_sans_arabic_medium,    FontWeight.Medium),
    Font(R.font.ibm_plex_sans_arabic_semi_bold, FontWeight.SemiBold),
    Font(R.font.ibm_plex_sans_arabic_bold,      FontWeight.Bold),
)

/** Light scheme on the cream ground, with Plex as the default text style. */
@Composable
fun GarnotecTheme(content: @Composable () -> Unit) {
    // Only these slots are set; the rest keep the light scheme's defaults.
    val scheme = lightColorScheme(
        primary      = green,
        background   = ground,
        onBackground = ink,
        surface      = ground,
        onSurface    = ink,
    )

    // Material components that read their style from the theme pick up Plex through this
    // typography.
    MaterialTheme(
        colorScheme = scheme,
        typography = plexTypography(),
    ) {
        // Paints the cream ground behind the content and makes ink the default content colour.
        Surface(color = ground, contentColor = ink) {
            // Text outside the typography scale still gets Plex, ink colour and zero letter
            // spacing from this default style.
            ProvideTextStyle(TextStyle(color = ink, fontFamily = Plex, letterSpacing = 0.sp), content)
        }
    }
}

/** The style in Plex with no extra letter spacing. */
private fun TextStyle.plex(): TextStyle = copy(fontFamily = Plex, letterSpacing = 0.sp)

/** Material's default scale with every style set in Plex. */
private fun plexTypography(): Typography {
    // Starting from the default scale keeps Material's sizes, weights and line heights; only
    // family and letter spacing change.
    val base = Typography()
    return Typography(
        displayLarge   = base.displayLarge.plex(),
        displayMedium  = base.displayMedium.plex(),
        displaySmall   = base.displaySmall.plex(),
        headlineLarge  = base.headlineLarge.plex(),
        headlineMedium = base.headlineMedium.plex(),
        headlineSmall  = base.headlineSmall.plex(),
        titleLarge     = base.titleLarge.plex(),
        titleMedium    = base.titleMedium.plex(),
        titleSmall     = base.titleSmall.plex(),
        bodyLarge      = base.bodyLarge.plex(),
        bodyMedium     = base.bodyMedium.plex(),
        bodySmall      = base.bodySmall.plex(),
        labelLarge     = base.labelLarge.plex(),
        labelMedium    = base.labelMedium.plex(),
        labelSmall     = base.labelSmall.plex(),
    )
}
