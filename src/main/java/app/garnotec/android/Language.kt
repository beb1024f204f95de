package app.garnotec.android

import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

/** The language the app is showing right now: English if the first locale is English, Arabic otherwise. */
fun currentLanguage(configuration: Configuration): AppLanguage {
    val locale = configuration.locales[0]
    // Any language other than English, including an unsupported one, counts as Arabic.
    return if (locale.language == AppLanguage.ENGLISH.code) AppLanguage.ENGLISH else AppLanguage.ARABIC
}

/** Sets the per-app locale; the framework recreates the activity in the new language. */
fun switchLanguage(language: AppLanguage) {
    // forLanguageTags takes a comma-separated list; here it always gets a single tag.
    AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(language.code))
}
