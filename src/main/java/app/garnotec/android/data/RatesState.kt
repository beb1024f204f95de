package app.garnotec.android.data

/** The snapshot the server published and the user's own rates, held in one
 *  state so the caller reads a single value instead of several. */
class RatesState(
    val snapshot: RatesSnapshot?,
    val userRates: Map<String, String>,
)
