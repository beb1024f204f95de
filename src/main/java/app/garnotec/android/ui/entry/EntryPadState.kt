package app.garnotec.android.ui.entry

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import app.garnotec.android.data.Category
import app.garnotec.android.data.offeredCategories
import app.garnotec.core.Currencies
import app.garnotec.core.MoneyDirection
import app.garnotec.core.NamedCategory
import app.garnotec.core.amountMinor
import app.garnotec.core.appendDigit
import app.garnotec.core.categoryOrder
import app.garnotec.core.cleanCategoryName
import app.garnotec.core.matchingCategory
import java.time.LocalDate

/**
 * The Entry screen's in-progress state — the draft the user is still building before it
 * becomes an entry.
 *
 * The draft survives configuration changes through [saver].
 */
class EntryPadState(
    /** The full list of categories. */
    initialCategories: List<Category>,
    /** How often each category has been used — for the default order. */
    private val usage: Map<String, Int>,
    /**
     * The currency with which the draft starts and to which it returns after a save or a clear.
     */
    initialCurrency: String,
    /** Today's date as an ISO string. */
    private val today: () -> String = { LocalDate.now().toString() },
) {

    // region — The categories and their order

    /** Ids of the categories added during this session, newest first. */
    private var addedIds by mutableStateOf<List<String>>(emptyList())

    /** The categories offered for the current direction, in their sort order. */
    private val categoriesInDefaultOrder: List<Category>
        get() = offeredCategories(categories, direction.raw).sortedBy { it.sort }

    /**
     * Categories as they should be displayed: the ones added here come first, then the
     * rest ordered by usage.
     */
    val visibleCategories: List<Category>
        get() {
            val inDefaultOrder = categoriesInDefaultOrder
            // Added ids that are not offered for the current direction are skipped.
            val added = addedIds.mapNotNull { id -> inDefaultOrder.firstOrNull { it.id == id } }
            val rest = inDefaultOrder.filterNot { it.id in addedIds }
            // Each id from categoryOrder must be one of rest's ids; otherwise `first` throws
            // NoSuchElementException.
            val ordered = categoryOrder(rest.map { it.id }, usage).map { id ->
                rest.first { it.id == id }
            }
            return added + ordered
        }

    /** The offered categories of the current direction that have a name of their own. */
    val customCategoriesOfThisDirection: List<Category>
        get() = categoriesInDefaultOrder.filter { it.name != null }

    // endregion

    // region — The draft

    var direction by mutableStateOf(MoneyDirection.MONEY_OUT)
        private set
    /** The currency the amount is typed in. */
    var currency by mutableStateOf(initialCurrency)
        private set
    /** The text typed on the pad — see `appendDigit`. */
    var padText by mutableStateOf("")
        private set
    var categoryId by mutableStateOf<String?>(null)
        private set
    /** The chosen day as an ISO date, or null for today. */
    var selectedDay by mutableStateOf<String?>(null)
        private set
    var note by mutableStateOf("")
        private set
    var place by mutableStateOf("cash")
        private set

    /** The last saved entry, shown until the draft is edited again. */
    var confirmation by mutableStateOf<SavedEntry?>(null)
        private set
    /** The last save failed. */
    var hasSaveError by mutableStateOf(false)
        private set
    /** The last undo failed. */
    var hasUndoError by mutableStateOf(false)
        private set
    /** An undo of the last entry is running — blocks the commands (see `isBusy`). */
    var isUndoing by mutableStateOf(false)
        private set
    /** A save is running — blocks the commands (see `isBusy`). */
    var isSaving by mutableStateOf(false)
        private set

    private val isBusy
        get() = isSaving || isUndoing

    /** How many fraction digits the pad accepts in the current currency. */
    private val padDecimals: Int
        get() = Currencies.find(currency)!!.displayDecimals

    // The `!!` throws for an unknown code. restoreDraft only accepts codes that Currencies.find
    // knows.
    private val exponent: Int
        get() = Currencies.find(currency)!!.exponent

    val amountMinor: Long?
        get() = amountMinor(padText, exponent)

    val canSave: Boolean
        get() = !isBusy && amountMinor != null && categoryId != null

    // endregion

    // region — Commands — everything the screen does, except writing

    fun pressKey(key: String) {
        if (isBusy) return
        // Any edit of the draft drops the confirmation of the last save.
        padText = appendDigit(padText, key, padDecimals)
        confirmation = null
        hasSaveError = false
        hasUndoError = false
    }

    fun toggleDirection() {
        if (isBusy) return
        // Categories belong to one direction, so the selection cannot survive a switch.
        direction = if (direction == MoneyDirection.MONEY_OUT) MoneyDirection.MONEY_IN else MoneyDirection.MONEY_OUT
        categoryId = null
    }

    fun selectCategory(id: String) {
        if (isBusy) return
        categoryId = id
    }

    fun selectCurrency(code: String) {
        if (isBusy) return
        currency = code
        // The fraction is cut to the new currency's decimals. For example, "12.345" with 2 becomes
        // "12.34", and with 0 it becomes "12".
        padText = trimToDecimals(padText, padDecimals)
    }

    fun selectDay(day: String) {
        if (isBusy) return
        selectedDay = day
    }

    fun selectPlace(account: String) {
        if (isBusy) return
        place = account
    }

    fun changeNote(text: String) {
        if (isBusy) return
        note = text
    }

    /** Starts a save when allowed and returns what to write; `null` when saving is not possible. */
    fun requestSave(): SaveRequest? {
        // The local categoryId is the non-null copy passed to SaveRequest. canSave repeats these
        // checks and adds the busy check.
        val minor = amountMinor ?: return null
        val categoryId = categoryId ?: return null
        if (!canSave) return null
        // From here every command is ignored until markSaved or saveFailed clears isSaving.
        isSaving = true
        hasSaveError = false
        return SaveRequest(
            direction,
            minor,
            currency,
            categoryId,
            selectedDay ?: today(),
            note.trim().ifEmpty { null },
            place,
        )
    }

    /** The save succeeded: keep a confirmation and clear the pad for the next entry. */
    fun markSaved(entryId: String) {
        // Order matters: the confirmation reads padText, categoryId and amountMinor, so it must be
        // built before they are cleared. The lookup includes removed categories.
        val category = categories.firstOrNull { it.id == categoryId }
        confirmation = SavedEntry(
            entryId,
            direction,
            padText.trimEnd('.'),
            amountMinor ?: 0L,
            currency,
            categoryId.orEmpty(),
            category,
            selectedDay,
            note,
            place,
        )
        // The direction and the chosen day are not reset, so they carry over to the next entry.
        padText = ""
        categoryId = null
        note = ""
        place = "cash"
        // baseCurrency is the initial currency, not the last one selected.
        currency = baseCurrency
        isSaving = false
    }

    /**
     * Discard the current draft (amount, category, day, note, place, currency; the direction
     * stays) together with the confirmation and the error flags. Ignored while a save or an undo
     * runs, as the other commands are: their results read the draft and the confirmation.
     */
    fun clearInput() {
        if (isBusy) return
        padText = ""
        categoryId = null
        note = ""
        place = "cash"
        currency = baseCurrency
        selectedDay = null
        confirmation = null
        hasSaveError = false
        hasUndoError = false
    }

    fun saveFailed() {
        isSaving = false
        hasSaveError = true
    }

    /**
     * Starts undoing the last saved entry and returns its id, or `null` when busy or when
     * there is nothing to undo.
     */
    fun requestUndo(): String? {
        // There is nothing to undo without a confirmation, so that is checked before the busy
        // state.
        val id = confirmation?.entryId ?: return null
        if (isBusy) return null
        isUndoing = true
        hasUndoError = false
        return id
    }

    /**
     * The undo succeeded: the entry's data goes back onto the pad so the user can correct it.
     */
    fun markUndone() {
        val entry = confirmation ?: return
        confirmation = null
        isUndoing = false
        direction = entry.direction
        currency = entry.currency
        // The category is dropped if it is no longer offered for the entry's direction.
        categoryId = entry.categoryId.takeIf {
            offeredCategories(categories, entry.direction.raw).any { c -> c.id == it }
        }
        selectedDay = entry.selectedDay
        note = entry.note
        place = entry.place
        // The saved text goes back as it was. Currency is set first, so it matches the pad's
        // decimals.
        padText = entry.amountText
    }

    /** The undo failed — the entry stays. */
    fun undoFailed() {
        isUndoing = false
        hasUndoError = true
    }

    /**
     * The draft as a list of strings for the saver; [restoreDraft] reads it back in the same
     * order.
     */
    fun draft(): List<String?> = listOf(
        padText,
        direction.raw,
        categoryId,
        currency,
        selectedDay,
        note,
        place,
    )

    /**
     * Restores a draft made by [draft]. An unknown currency or direction is ignored, and a
     * category that is no longer offered is dropped.
     */
    fun restoreDraft(draft: List<String?>) {
        // Currency is restored first because padDecimals depends on it, and the amount on the next
        // lines is trimmed with it. Direction also comes before the category, since the category
        // check uses the direction.
        draft[3]?.let { if (Currencies.find(it) != null) currency = it }
        direction = MoneyDirection.entries.firstOrNull { it.raw == draft[1] } ?: direction
        // For example, "3.75" restored into a currency with no decimals becomes "3".
        padText = trimToDecimals(draft[0] ?: "", padDecimals)
        categoryId = draft[2]?.takeIf {
            offeredCategories(categories, direction.raw).any { c -> c.id == it }
        }
        selectedDay = draft[4]
        note = draft[5] ?: ""
        // Anything but "bank", a missing value included, falls back to "cash".
        place = draft.getOrNull(6)?.takeIf { it == "bank" } ?: "cash"
    }

    // endregion

    // region — Adding a category

    /** Counts the categories added on this screen, so the screen can react to each addition. */
    var categoryAddCount by mutableIntStateOf(0)
        private set

    /**
     * Decides what to do with the name typed in the new-category field: create a new
     * category, select an existing one or restore an archived one.
     *
     * [shownName] gives the name the user sees for a category.
     */
    fun planCategoryAdd(typed: String, shownName: (Category) -> String): CategoryAddPlan? {
        val cleaned = cleanCategoryName(typed)
        // A name that is empty after cleaning gives no plan.
        if (cleaned.isEmpty()) return null
        // Only this direction's categories are matched. Removed ones are included so an archived
        // name can be restored instead of duplicated.
        val match = matchingCategory(
            cleaned,
            categories.filter { it.direction == direction.raw }
                .map { NamedCategory(it.id, shownName(it), it.isRemoved) },
        )
        return when {
            match == null -> CategoryAddPlan.Create(cleaned)
            match.isRemoved -> CategoryAddPlan.Restore(match.id)
            else -> CategoryAddPlan.Select(match.id)
        }
    }

    /** The category was added: it is shown first among the categories and selected. */
    fun markCategoryAdded(category: Category) {
        // The category is replaced by id, never added twice. Its list position does not matter,
        // because display order comes from sort and usage.
        categories = categories.filterNot { it.id == category.id } + category
        // The category moves to the front without leaving a second copy further back.
        addedIds = listOf(category.id) + addedIds.filterNot { it == category.id }
        categoryAddCount++
        // A new category is selected right away.
        categoryId = category.id
    }

    /** The category was removed: it is marked as removed and no longer shown or selected. */
    fun markCategoryRemoved(id: String) {
        categories = categories.map {
            if (it.id == id) it.copy(isRemoved = true) else it
        }
        addedIds = addedIds.filterNot { it == id }
        // A removed category can't stay selected.
        if (categoryId == id) categoryId = null
    }

    /** Looks up a category by its id, removed ones included. */
    fun categoryById(id: String): Category? = categories.firstOrNull { it.id == id }

    // endregion

    private var categories by mutableStateOf(initialCategories)
    // Captured once: the currency the pad returns to after a save or a clear.
    private val baseCurrency = initialCurrency

    // Restore builds a fresh state from the categories passed in. Only the draft comes back;
    // session-added categories, the confirmation and the flags do not.
    companion object {
        /** The saver for `rememberSaveable`: keeps the draft across configuration changes. */
        fun saver(
            categories: List<Category>,
            usage: Map<String, Int>,
            initialCurrency: String,
        ): Saver<EntryPadState, List<String?>> = Saver(
            save = { it.draft() },
            restore = { draft ->
                EntryPadState(
                    initialCategories = categories,
                    usage = usage,
                    initialCurrency = initialCurrency,
                ).apply { restoreDraft(draft) }
            },
        )
    }
}

/**
 * Cuts the fraction of [text] to [decimals] digits; with no decimals the fraction and the
 * point go. Used when the currency of the pad changes.
 */
internal fun trimToDecimals(text: String, decimals: Int): String {
    // For example, "7.5" becomes "7".
    if (decimals == 0) return text.substringBefore('.')
    if (!text.contains('.')) return text
    val whole = text.substringBefore('.')
    // For example, "12." stays "12." because its fraction is empty.
    val fraction = text.substringAfter('.').take(decimals)
    return "$whole.$fraction"
}
