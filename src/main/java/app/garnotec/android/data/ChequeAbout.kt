package app.garnotec.android.data

// How the forms that create a cheque describe what it is for.
sealed interface ChequeAbout {
    data class Category(val categoryId: String) : ChequeAbout
    /**
     * Carries no fields, so one shared instance serves every use.
     */
    data object ExistingDebt : ChequeAbout
    data class RecordedEntry(val entryId: String) : ChequeAbout
}
