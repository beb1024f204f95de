package app.garnotec.android

import androidx.appcompat.app.AppCompatDelegate
import androidx.test.core.app.ActivityScenario
import org.robolectric.RuntimeEnvironment

/**
 * Does what Android does after AppCompatDelegate.setApplicationLocales on API 33+, which Robolectric's LocaleManager
 * only stores: gives the app's configuration the chosen language and recreates the activity when it changed.
 */
fun followAppLocales(scenario: ActivityScenario<*>? = null) {
    val wanted = AppCompatDelegate.getApplicationLocales()[0] ?: return
    val current = RuntimeEnvironment.getApplication().resources.configuration.locales[0]
    if (wanted.language == current.language) return
    RuntimeEnvironment.setQualifiers("+${wanted.language}")
    scenario?.recreate()
}
