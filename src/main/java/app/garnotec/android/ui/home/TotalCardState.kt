package app.garnotec.android.ui.home

import app.garnotec.android.data.RatesState
import app.garnotec.core.Balance
import app.garnotec.core.ConversionResult
import app.garnotec.core.CurrencyBalance
import app.garnotec.core.baseCurrencyTotal
import app.garnotec.core.effectiveRates
import java.time.LocalDate
import java.time.ZoneId

// What the total card shows.
internal sealed interface TotalCardState {
    data object GridOnly : TotalCardState

    /**
     * Total is the only state carrying an amount and a rate note.
     */
    data class Total(
        val minor: Long,
        val note: RateNote,
    ) : TotalCardState

    data object NeedsConnection : TotalCardState

    data class NeedsRate(
        val currency: String,
    ) : TotalCardState
}

/**
 * The Default Currency Total card's state — a pure function of the base, the held balances, and
 * the effective rates.
 *
 * [TotalCardState.GridOnly] is not a failure: the sum overflowed, so the card shows no total rather
 * than a wrong number.
 *
 * A missing or invalid rate asks for a connection while there is no rates snapshot, and for that
 * one rate otherwise.
 */
internal fun totalCardState(
    base: String,
    balances: List<CurrencyBalance>,
    rates: RatesState,
    zone: ZoneId,
    today: LocalDate,
): TotalCardState {
    val snapshot = rates.snapshot
    val effective = effectiveRates(snapshot?.rates.orEmpty(), rates.userRates)
    val converted = baseCurrencyTotal(base, effective, balances.map { Balance(it.currency, it.minor) })
    if (converted is ConversionResult.Overflow) return TotalCardState.GridOnly
    val missing =
        (converted as? ConversionResult.MissingRate)?.currency
            ?: (converted as? ConversionResult.InvalidRate)?.currency
    if (missing != null) {
        // Without a snapshot the missing rate can only come from a connection.
        return if (snapshot == null) TotalCardState.NeedsConnection else TotalCardState.NeedsRate(missing)
    }
    // Overflow, MissingRate and InvalidRate have all returned above, so any other result fails
    // this cast.
    val totalMinor = (converted as ConversionResult.Ok).minor
    // A total made of the base currency alone needs no rate note.
    val mixed = balances.any { it.currency != base }
    if (!mixed) return TotalCardState.Total(totalMinor, RateNote.None)
    // The base is included, so a user rate for the base also counts toward covering every code.
    val held = balances.map { it.currency } + base
    val nonUsdCodes = held.toSet() - "USD"
    // When the user's own rates cover every non-USD code, the snapshot date does not matter.
    val allUser = nonUsdCodes.all { code -> rates.userRates.containsKey(code) }
    // With no snapshot and every rate resolved, the rates can only have come from the user.
    if (allUser || snapshot == null) return TotalCardState.Total(totalMinor, RateNote.Own)
    // The instant is read in the given zone, so 23:30 UTC falls on the next day at UTC+3.
    val asOfDate = snapshot.asOf.atZone(zone).toLocalDate()
    val note =
        if (asOfDate.isBefore(today)) RateNote.Older(asOfDate.toString()) else RateNote.Today
    return TotalCardState.Total(totalMinor, note)
}
