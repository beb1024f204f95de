package app.garnotec.android.ui.activity

import app.garnotec.core.ActivityStyle

/**
 * One row of the activity list, held by its entry's id.
 */
data class ActivityListRow(
    val id: String,
    val title: String,
    val subtitle: String,
    val style: ActivityStyle,
    val signedMinor: Long,
    val currency: String,
    /** Approximate amount in the family's base currency; only set when known. */
    val baseAmountText: String?,
)
