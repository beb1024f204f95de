package app.garnotec.android.data

import app.garnotec.core.parseUserRate
import com.brilefen.BrileFenDatabase
import com.brilefen.db.getLong
import com.brilefen.db.getString
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Online exchange rates, stored in the settings table next to the user's own
// per-currency overrides.
class RatesRepository(
    private val database: BrileFenDatabase,
    private val api: RatesApi,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    /**
     * Kept only in memory, so a new repository starts with no failure or success times. Written
     * only while fetchLock is held.
     */
    private var lastFailureAtMs: Long? = null
    private var lastSuccessAtMs: Long? = null
    // Serializes refreshes so two triggers never run overlapping fetches.
    private val fetchLock = Mutex()

    // The stored snapshot (if any) merged with the personal user rates.
    fun state(): Flow<RatesState> {
        val query = "SELECT key, value FROM settings WHERE key = ? OR key LIKE ?"
        val parameters = listOf<Any?>("rates.snapshot", "rate.user.%")
        return database.watch(query, parameters) { cursor ->
            cursor.getString("key") to cursor.getString("value")
        }.map { rows -> toState(rows) }
    }

    internal fun toState(rows: List<Pair<String, String>>): RatesState {
        val snapshot = rows.firstOrNull { it.first == "rates.snapshot" }
            ?.second
            ?.let { parseRatesSnapshot(it) }
        val user = rows.asSequence()
            .filter { it.first.startsWith("rate.user.") }
            .associate { it.first.removePrefix("rate.user.") to it.second }
        return RatesState(snapshot = snapshot, userRates = user)
    }

    // Validates and stores a personal override; returns false if the text
    // does not parse as a rate.
    suspend fun setUserRate(code: String, text: String): Boolean {
        // The parsed canonical form is stored, not the raw text.
        val canonical = parseUserRate(text) ?: return false
        database.execute(
            "INSERT OR REPLACE INTO settings (key, value) VALUES (?, ?)",
            listOf("rate.user.$code", canonical),
        )
        return true
    }

    suspend fun clearUserRate(code: String) {
        database.execute("DELETE FROM settings WHERE key = ?", listOf("rate.user.$code"))
    }

    // No-op while the fetch window is closed.
    suspend fun refreshIfDue(versionName: String, language: String, baseCurrency: String) {
        refresh(versionName, language, baseCurrency, ignoreWait = false)
    }

    // Fetches regardless of the fetch window.
    suspend fun refreshNow(versionName: String, language: String, baseCurrency: String) {
        refresh(versionName, language, baseCurrency, ignoreWait = true)
    }

    private suspend fun refresh(
        versionName: String,
        language: String,
        baseCurrency: String,
        ignoreWait: Boolean,
    ) {
        fetchLock.withLock {
            try {
                // The window check runs inside the lock, so a trigger that waited behind a fetch
                // sees that fetch's outcome and can skip.
                if (
                    !ignoreWait &&
                    !isFetchDue(
                        storedSnapshot = storedSnapshot(),
                        lastFailureAtMs = lastFailureAtMs,
                        lastSuccessAtMs = lastSuccessAtMs,
                        nowMs = nowMillis(),
                    )
                ) {
                    // Returning here leaves the withLock block, which releases the lock.
                    return
                }
                val usage = usage(versionName, language, baseCurrency)
                val body = api.get(ratesUrl(usage))
                val snapshot = parseRatesSnapshot(body)
                // A body that parses but is not acceptable counts as a failure: the catch records
                // it and the stored snapshot is kept.
                if (snapshot == null || !isAcceptableResponse(snapshot)) {
                    throw IOException("unusable rates response")
                }
                // Store the server body verbatim instead of re-encoding a model.
                database.execute(
                    "INSERT OR REPLACE INTO settings (key, value) VALUES (?, ?)",
                    listOf("rates.snapshot", body),
                )
                // A success clears any earlier failure time.
                lastFailureAtMs = null
                lastSuccessAtMs = nowMillis()
            } catch (cancellation: CancellationException) {
                // Never swallow cancellation; no failure is recorded.
                throw cancellation
            } catch (_: Exception) {
                // Any failure keeps the last stored snapshot and records the
                // failure time.
                lastFailureAtMs = nowMillis()
            }
        }
    }

    private suspend fun storedSnapshot(): RatesSnapshot? =
        database.getOptional(
            "SELECT value FROM settings WHERE key = ?",
            listOf("rates.snapshot"),
        ) { cursor -> cursor.getString("value") }?.let { parseRatesSnapshot(it) }

    // The usage payload sent with a rates request; the currency count is
    // capped at 99.
    suspend fun usage(versionName: String, language: String, baseCurrency: String): UsageInfo {
        // UNION removes duplicates, so a currency used by entries and also as a book's base counts
        // once. For example, entries in USD and EUR plus a EUR book give 2.
        val count = database.get(
            """
            SELECT count(*) AS n FROM (
                SELECT currency AS code FROM entries WHERE deleted_at IS NULL
                UNION SELECT base_currency FROM books WHERE deleted_at IS NULL
            )
            """.trimIndent(),
        ) { cursor -> cursor.getLong("n").toInt() }
        val types = database.getAll(
            "SELECT DISTINCT type FROM books WHERE deleted_at IS NULL ORDER BY type",
        ) { cursor -> cursor.getString("type") }
        return UsageInfo(
            installId = installId(),
            appVersion = versionName,
            language = language,
            baseCurrency = baseCurrency,
            currencyCount = minOf(count, 99),
            bookTypes = types,
        )
    }

    // One random id per install, created once and reused.
    private suspend fun installId(): String {
        // OR IGNORE keeps the first stored id when the key exists, and the new UUID is dropped.
        // This assumes a unique key, as the INSERT OR REPLACE writes also do.
        database.execute(
            "INSERT OR IGNORE INTO settings (key, value) VALUES ('install_id', ?)",
            listOf(UUID.randomUUID().toString()),
        )
        // Reads the value back so callers get the stored id even when the insert was ignored.
        return database.get(
            "SELECT value FROM settings WHERE key = 'install_id'",
        ) { cursor -> cursor.getString("value") }
    }
}
