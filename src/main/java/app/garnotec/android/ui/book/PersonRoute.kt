package app.garnotec.android.ui.book

/**
 * The person page's navigation argument: the person to show, and optionally one cheque id to
 * open.
 */
data class PersonRoute(val personId: String, val chequeId: String?)
