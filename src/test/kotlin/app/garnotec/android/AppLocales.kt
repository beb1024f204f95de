package app.garnotec.android

import android.app.LocaleManager
import android.icu.util.ULocale
import androidx.test.core.app.ActivityScenario
import org.robolectric.RuntimeEnvironment

/**
 * Does what Android does after AppCompatDelegate.setApplicationLocales on API 33+, which Robolectric's LocaleManager
 * only stores: gives the app's configuration the chosen language and recreates the activity when it changed.
 */
fun followAppLocales(scenario: ActivityScenario<*>? = null) {
    val app = RuntimeEnvironment.getApplication()
    val wanted = app.getSystemService(LocaleManager::class.java)!!.applicationLocales[0] ?: return
    // A phone resolves a bare language in its likely region (en as en-US), so no pseudo-locale such as en-XC matches.
    val region = ULocale.addLikelySubtags(ULocale.forLocale(wanted)).country
    RuntimeEnvironment.setQualifiers("+${wanted.language}-r$region")
    var shown: String? = null
    scenario?.onActivity { shown = it.resources.configuration.locales[0].language }
    if (shown != null && shown != wanted.language) scenario?.recreate()
}
