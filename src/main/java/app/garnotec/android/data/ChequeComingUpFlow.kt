package app.garnotec.android.data

import app.garnotec.core.ComingUp
import app.garnotec.core.comingUp
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The upcoming-cheques summary as a stream of [ComingUp] values: each list of cheque
 * rows from the upstream flow is mapped to core cheques and summarised through
 * [comingUp] with a horizon of 30.
 */
class ChequeComingUpFlow(
    private val upstream: Flow<List<ChequeRecord>>,
    private val today: String,
    private val base: String,
    private val ratesPerUSD: Map<String, String>,
) : Flow<ComingUp> {

    /**
     * Each upstream list triggers one full recomputation. today, base and the rates are fixed when
     * the flow is built, so every emission reuses them.
     */
    override suspend fun collect(collector: FlowCollector<ComingUp>) {
        upstream.collect { rows ->
            collector.emit(comingUp(rows.map { it.toCore() }, today, 30, base, ratesPerUSD))
        }
    }
}
