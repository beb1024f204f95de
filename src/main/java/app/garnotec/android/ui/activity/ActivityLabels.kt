package app.garnotec.android.ui.activity

import app.garnotec.android.data.ActivityEntry
import app.garnotec.android.data.Category
import app.garnotec.android.ui.amountInBase
import app.garnotec.android.ui.dateLabel
import app.garnotec.android.ui.home.transferDirectionKey
import app.garnotec.android.ui.monthNameOf
import app.garnotec.android.ui.plainDateLabel
import app.garnotec.core.ActivityRow
import app.garnotec.core.EntryLine
import app.garnotec.core.formatMoney
import app.garnotec.core.parseTimestamp
import java.time.ZoneId

/**
 * Turns one ledger entry into the wording shown on the activity list and
 * its details sheet.
 *
 * Every string comes through [copy]; categories are the family's own, with
 * default entries' built-in names looked up by their key.
 */
class ActivityLabels(
    private val copy: (String, List<String>) -> String,
    private val language: String,
    private val isShop: Boolean,
    private val categoryById: Map<String, Category>,
    private val today: String,
    private val region: String,
) {
    private fun text(key: String, vararg args: String): String = copy(key, args.toList())

    /** The family's own category name, or the built-in one looked up by key. */
    fun categoryName(id: String?): String? {
        // An id missing from the map gives null, not a placeholder name.
        val category = categoryById[id] ?: return null
        // A family-named category keeps its own name; otherwise the built-in name comes from its
        // key.
        return category.name ?: text("category.${category.key}")
    }

    fun title(entry: ActivityEntry, row: ActivityRow): String {
        // An unknown or missing category gives an empty title for kinds that fall to the else
        // branch.
        val category = categoryName(row.categoryId) ?: ""
        // Any place other than "bank", including null, reads as cash.
        val place = if (row.moneyPlace == "bank") "bank" else "cash"
        return when (entry.entry.kind) {
            "cheque_cleared", "cheque_reversed" -> chequeTitle(entry, row, category)
            "credit_sale", "credit_purchase" -> text("debts.history.${entry.entry.kind}", category)
            "owner_withdrawal" -> text("shop.withdraw.label")
            "owner_capital" -> text("shop.capital.label")
            "transfer" -> text("transfer.history", text(transferDirectionKey(place, isShop)))
            "debt_given" -> text("debts.history.given.$place")
            "debt_received" -> text("debts.history.received.$place")
            "debt_repaid_in" -> text("debts.history.repaid_in.$place")
            "debt_repaid_out" -> text("debts.history.repaid_out.$place")
            else -> category
        }
    }

    private fun chequeTitle(entry: ActivityEntry, row: ActivityRow, category: String): String =
        // Rows that carry a category are titled by it.
        if (row.categoryId != null) category else text(
            "cheques.history.${if (entry.entry.kind == "cheque_cleared") "cleared" else "reversed"}" +
                ".${if (isReceivedCheque(entry)) "in" else "out"}",
        )

    // The bank line's sign says which way the money crossed: a cleared
    // cheque put money in; a reversed one took it back out.
    private fun isReceivedCheque(entry: ActivityEntry): Boolean {
        // With no bank line the amount counts as 0, so a cleared cheque then reads as outgoing and
        // a reversed one as incoming.
        val bankMinor = entry.entry.lines.firstOrNull { it.account == "bank" }?.minor ?: 0L
        // A cleared cheque with a positive bank line reads as received, and so does a reversed one
        // whose bank line is zero or negative. For example, cleared at +500 gives "in", and
        // reversed at -500 also gives "in".
        return (bankMinor > 0) == (entry.entry.kind == "cheque_cleared")
    }

    /**
     * If no part is present the line is empty.
     */
    fun secondLine(entry: ActivityEntry): String =
        listOfNotNull(
            // Every cheque-made entry names its way: its title only says
            // which direction the money crossed.
            if (isMadeByCheque(entry)) text("entry.more.cheque") else null,
            personName(entry),
            entry.note?.takeIf { it.isNotEmpty() },
        ).joinToString(" · ")

    /** The text a row is searched by. */
    fun searchText(entry: ActivityEntry, row: ActivityRow): String =
        listOfNotNull(title(entry, row), categoryName(row.categoryId), personName(entry), entry.note)
            .joinToString(" ")

    /** The stored person name, if any. */
    fun personName(entry: ActivityEntry): String? = entry.personName

    /** Whether this movement's kind is part of the cheque lifecycle. */
    fun isMadeByCheque(entry: ActivityEntry): Boolean =
        entry.entry.kind == "cheque_cleared" || entry.entry.kind == "cheque_reversed"

    /**
     * Facts with no value are left out, and the rest keep this fixed order.
     */
    fun facts(entry: ActivityEntry, row: ActivityRow): List<SheetFact> {
        val date = plainDateLabel(entry.entry.occurredOn, today, language, region, true)
        return listOfNotNull(
            categoryName(row.categoryId)?.let { fact("category", "entry.category", it) },
            fact("date", "entry.date", date),
            row.moneyPlace?.let { fact("place", "entry.place", text(placeKey(it))) },
            personName(entry)?.let { fact("person", "activity.person", it) },
            entry.note?.takeIf { it.isNotEmpty() }?.let { fact("note", "entry.note", it) },
        )
    }

    /** "Edited today/yesterday/May 20", or null when it was never edited. */
    fun editedLine(entry: ActivityEntry, zone: ZoneId): String? =
        entry.editedAt
            ?.let { parseTimestamp(it) }
            ?.let {
                // The edit time is turned into a local date in the given zone first, so the same
                // edit can read as today or yesterday depending on the zone.
                dateLabel(
                    it.atZone(zone).toLocalDate().toString(), today, language, region,
                    text("entry.date.today"), text("home.date.yesterday"),
                )
            }
            ?.let { text("activity.edited_on", it) }

    // The drawer is the shop workspace's word for cash.
    fun placeKey(place: String): String =
        if (place == "bank") "place.bank" else if (isShop) "place.drawer" else "place.cash"

    /** "≈ SAR 1,425" in the base currency, or null when the row is already in it or no rate is known. */
    fun approximateInBase(row: ActivityRow, base: String, ratesPerUsd: Map<String, String>): String? {
        // Rows already in the base currency get no approximation.
        if (row.currency == base) return null
        // Only the size is converted; the row's own signed amount still shows the direction.
        val minor = amountInBase(kotlin.math.abs(row.signedMinor), row.currency, base, ratesPerUsd)
            ?: return null
        return "≈ " + formatMoney(minor, base, text("currency.symbol.$base"), language, false)
    }

    /** "May 2026" from a YYYY-MM key. */
    fun monthLabel(month: String): String =
        monthNameOf("$month-01", language, region) + " " + month.take(4)

    private fun fact(id: String, labelKey: String, value: String) =
        SheetFact(id, text(labelKey), value)
}
