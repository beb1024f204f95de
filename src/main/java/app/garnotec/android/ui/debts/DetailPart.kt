/*
 * Models the kinds of parts a debt's detail line can contain, each carrying its own dates or
 * counts.
 */
package app.garnotec.android.ui.debts

/** One part of a debt's detail line. */
sealed interface DetailPart {
    data class Due(val dueOn: String) : DetailPart

    data class Overdue(val dueOn: String) : DetailPart

    data class OneCheque(val dueOn: String) : DetailPart

    data class SeveralCheques(val count: Int, val nextDue: String) : DetailPart

    data class Since(val day: String) : DetailPart

    /**
     * A singleton, since a part with no due date carries no data.
     */
    data object NoDue : DetailPart
}
