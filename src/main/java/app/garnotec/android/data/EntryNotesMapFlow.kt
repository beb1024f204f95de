package app.garnotec.android.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** [Flow] that turns each list of pairs emitted by [source] into a map. */
class EntryNotesMapFlow(
    private val source: Flow<List<Pair<String, String?>>>,
) : Flow<Map<String, String?>> {
    override suspend fun collect(collector: FlowCollector<Map<String, String?>>) {
        // Duplicate keys keep the value of the last pair, and an empty list emits an empty map.
        source.collect { pairs -> collector.emit(pairs.toMap()) }
    }
}
