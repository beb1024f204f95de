package app.garnotec.android.ui.shop

import app.garnotec.android.data.EntryRepository

// Soft-deletes the entry the transfer sheet edits.
internal suspend fun softDeleteTransferSheet(entries: EntryRepository, id: String) {
    // The id goes to the repository as given, unchecked here.
    entries.softDelete(id)
}
