package app.garnotec.android.ui.entry

/** What adding a typed category name comes to (see `EntryPadState.planCategoryAdd`). */
sealed interface CategoryAddPlan {
    /** No category of this direction has the name: a new one is made. */
    data class Create(val name: String) : CategoryAddPlan

    /** A removed category has the name: it is brought back. */
    data class Restore(val id: String) : CategoryAddPlan

    /** A live category already has the name: it is selected. */
    data class Select(val id: String) : CategoryAddPlan
}
