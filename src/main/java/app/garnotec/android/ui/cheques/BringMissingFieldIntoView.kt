/*
 * Suspends while the requester tied to a missing form field scrolls that field into view.
 */
package app.garnotec.android.ui.cheques

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import app.garnotec.android.ui.form.MissingField

/** Scroll [missing]'s field into view using its requester. */
@OptIn(ExperimentalFoundationApi::class)
internal suspend fun bringMissingFieldIntoView(
    requesters: Map<MissingField, BringIntoViewRequester>,
    missing: MissingField,
) {
    // getValue throws when no requester is registered for this field.
    requesters.getValue(missing).bringIntoView()
}
