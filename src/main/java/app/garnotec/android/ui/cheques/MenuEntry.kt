/*
 * Bundles a menu item's Int label and tag with the callback it runs.
 */
package app.garnotec.android.ui.cheques

class MenuEntry(
    val label: Int,
    val tag: String,
    val action: () -> Unit,
)
