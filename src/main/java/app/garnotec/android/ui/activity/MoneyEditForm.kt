package app.garnotec.android.ui.activity

import app.garnotec.android.data.ActivityEntry
import app.garnotec.android.data.Category
import app.garnotec.android.data.offeredCategories
import app.garnotec.android.ui.debts.amountText
import app.garnotec.core.ActivityRow
import app.garnotec.core.ActivityStyle
import app.garnotec.core.Currencies
import app.garnotec.core.MoneyDirection
import app.garnotec.core.amountMinor
import java.io.Serializable
import kotlin.math.abs

/**
 * The draft behind an edit of a manual entry, held while the edit sheet is open.
 */
data class MoneyEditForm(
    val direction: MoneyDirection,
    val amountText: String,
    val currency: String,
    val categoryId: String?,
    val moneyPlace: String,
    val day: String,
    val note: String,
) : Serializable {

  /** The amount as minor units, or null while the typed text is not a valid amount. */
  fun parsedAmount(): Long? =
      Currencies.find(currency)?.let { amountMinor(amountText, it.exponent) }

  /**
   * A note of only whitespace is treated as no note.
   */
  fun trimmedNote(): String? = note.trim().takeIf { it.isNotEmpty() }

  /** Switching the direction clears the chosen category. */
  fun withDirection(newDirection: MoneyDirection): MoneyEditForm =
      if (newDirection == direction) this else copy(direction = newDirection, categoryId = null)

  /**
   * The categories offered for the current direction, sorted by their sort order, with
   * [keeping] passed on so that category can stay in the list.
   */
  fun visibleCategories(categories: List<Category>, keeping: String?): List<Category> =
      offeredCategories(categories, direction.raw, keeping).sortedBy { it.sort }

  /**
   * A save is offered only when there is a valid amount, a category that is still offered for
   * the current direction, and at least one change against [original].
   */
  fun canSave(original: MoneyEditForm, categories: List<Category>): Boolean {
    // The category the entry already had stays acceptable even if it is no longer offered, but any
    // other choice must be offered for the current direction.
    val categoryStillOffered =
        visibleCategories(categories, keeping = original.categoryId).any { it.id == categoryId }
    return parsedAmount() != null && categoryStillOffered && !sameAs(original)
  }

  /**
   * Amounts are compared as parsed minor units and notes after trimming, so retyping "10" as
   * "10.00" or adding only surrounding spaces does not count as a change.
   */
  private fun sameAs(other: MoneyEditForm): Boolean =
      direction == other.direction &&
          parsedAmount() == other.parsedAmount() &&
          currency == other.currency &&
          categoryId == other.categoryId &&
          moneyPlace == other.moneyPlace &&
          day == other.day &&
          note.trim() == other.note.trim()

  /**
   * The form takes the absolute amount because the sign is carried by the direction, and an entry
   * with no money place gets "cash".
   */
  companion object {
    /** The form that reproduces the entry exactly as the book records it. */
    fun of(entry: ActivityEntry, row: ActivityRow): MoneyEditForm =
        MoneyEditForm(
            direction = if (row.style == ActivityStyle.MONEY_IN) MoneyDirection.MONEY_IN
                        else MoneyDirection.MONEY_OUT,
            amountText = amountText(abs(row.signedMinor), row.currency),
            currency = row.currency,
            categoryId = row.categoryId,
            moneyPlace = row.moneyPlace ?: "cash",
            day = entry.entry.occurredOn,
            note = entry.note.orEmpty(),
        )
  }
}
