/*
 * Scrolls a form field into view by looking up the requester registered for the missing field and
 * asking it to bring itself into view.
 */
package app.garnotec.android.ui.debts

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import app.garnotec.android.ui.form.MissingField

/** Scrolls the field named by [missing] into view. */
@OptIn(ExperimentalFoundationApi::class)
internal suspend fun bringFieldIntoView(
    requesters: Map<MissingField, BringIntoViewRequester>,
    missing: MissingField
) {
    // getValue throws NoSuchElementException when no requester is registered for this field.
    requesters.getValue(missing).bringIntoView()
}
