package app.garnotec.android.ui

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext

import app.garnotec.android.currentLanguage
import app.garnotec.android.data.Category
import app.garnotec.core.formatMoney
import app.garnotec.core.formatPercent

// UI strings are read from the Android resource catalogue; a missing string fails loudly.
// Keys use '.' in the shared catalogue but '_' in the Android resource name.

/** A UI string by its shared key, read from the current locale's resource catalogue. */
@Composable
fun stringByKey(key: String): String {
    val context = LocalContext.current
    // Shared keys map to resource names by swapping '.' for '_', e.g. "settings.title" becomes
    // "settings_title"; getIdentifier returns 0 when no such resource exists.
    val id = context.resources.getIdentifier(key.replace('.', '_'), "string", context.packageName)
    // A missing key throws here rather than rendering a blank label.
    check(id != 0) { "missing string resource: $key" }
    return context.getString(id)
}

/**
 * The display name of a category: the resource-backed name for a system category, the user's own
 * name for a learned one.
 */
@Composable
fun categoryName(category: Category?): String {
    return categoryName(LocalContext.current, category)
}

fun categoryName(context: Context, category: Category?): String {
    // No category yields an empty name rather than an error.
    if (category == null) return ""
    // A user-given name wins outright, so learned categories never need a resource.
    category.name?.let { return it }
    // Category keys are not rewritten, e.g. key "food" looks up "category_food".
    val id = context.resources.getIdentifier("category_${category.key}", "string", context.packageName)
    check(id != 0) { "missing string resource: category.${category.key}" }
    return context.getString(id)
}

/**
 * The key a category is tagged by. Resource-backed categories use their bare key; a learned one
 * uses `custom-<its own name>`.
 */
val Category.tagName: String
    get() = name?.let { "custom-$it" } ?: key

/** A UI string of this shared key with format arguments, read from the current locale. */
@Composable
fun stringByKey(key: String, vararg args: Any): String {
    val context = LocalContext.current
    val id = context.resources.getIdentifier(key.replace('.', '_'), "string", context.packageName)
    check(id != 0) { "missing string resource: $key" }
    // The arguments fill the resource's format placeholders in order.
    return context.getString(id, *args)
}

/** The short label of a currency code, falling back to the currency's name. */
@Composable
fun currencyLabel(code: String): String {
    val context = LocalContext.current
    val id = context.resources.getIdentifier("currency_short_$code", "string", context.packageName)
    // Without a short label, e.g. "currency_short_EUR", this falls back to "currency.name.EUR",
    // which throws if that is missing too.
    return if (id != 0) context.getString(id) else stringByKey("currency.name.$code")
}

/**
 * Format a minor-unit amount for display in the app's UI language, with the currency's symbol.
 * Delegates to the shared library.
 */
@Composable
fun moneyText(minor: Long, currency: String, signed: Boolean = false): String =
    formatMoney(minor, currency, stringByKey("currency.symbol.$currency"), currentLanguage(LocalConfiguration.current).code, signed)

/** Format a percent for display in the app's UI language. */
@Composable
fun percentText(percent: Int): String = formatPercent(percent, currentLanguage(LocalConfiguration.current).code)
