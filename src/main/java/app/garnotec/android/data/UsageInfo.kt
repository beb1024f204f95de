/*
 * Bundles install, version, language, currency and book-type details; as a plain class it compares
 * by identity.
 */
package app.garnotec.android.data

class UsageInfo(
    val installId: String,
    val versionName: String,
    val language: String,
    val baseCurrency: String,
    val currencyCount: Int,
    val bookTypes: List<String>,
)
