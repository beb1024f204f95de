package app.garnotec.android

/**
 * The languages the app can show. [code] is the language tag handed to Android's per-app locale API (see
 * [switchLanguage]).
 */
enum class AppLanguage(val code: String) {
    /**
     * Codes are bare language tags, so currentLanguage can compare them with Locale.language.
     */
    ARABIC("ar"),
    ENGLISH("en"),
}
