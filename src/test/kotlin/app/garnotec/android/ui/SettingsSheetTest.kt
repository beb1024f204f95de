/*
 * Opens a seeded home book, opens the settings sheet from the book menu and taps the Arabic
 * language button. It checks that AppCompat's application locales become "ar". After the activity
 * is recreated under the ar qualifier, the sheet must still be open and its text and the home tab
 * must be in Arabic. The After hook resets the locales to the empty list, so later tests run in
 * the default language.
 */
package app.garnotec.android.ui

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.os.LocaleListCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.garnotec.android.data.BookType
import app.garnotec.android.ui.home.BookSeed
import app.garnotec.android.ui.home.waitForTag
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
class SettingsSheetTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun defaultLanguage() = AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())

    @Test
    fun languageButtonSwitchesTheTexts() {
        BookSeed(BookType.HOME).open(rule).use { scenario ->
            rule.onNodeWithTag("home-book-menu").performClick()
            rule.waitForTag("settings-sheet")
            rule.onNodeWithText("Settings").assertExists()
            rule.onNodeWithTag("language-ar").performClick()
            assertEquals("ar", AppCompatDelegate.getApplicationLocales().toLanguageTags())
            // On a device the system now recreates the activity in Arabic; under Robolectric the test does.
            RuntimeEnvironment.setQualifiers("+ar")
            scenario.recreate()
            // The sheet stays open across the recreation.
            rule.waitForTag("settings-sheet")
            // The Arabic text must now show where "Settings" was found before the switch.
            rule.onNodeWithText("الإعدادات").assertExists()
            rule.onNodeWithTag("tab-home").assertTextContains("الرئيسية")
        }
    }
}
