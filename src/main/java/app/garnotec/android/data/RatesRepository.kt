package app.garnotec.android.data

import app.garnotec.core.parseUserRate
import com.powersync.PowerSyncDatabase
import com.powersync.db.getLong
import com.powersync.db.getString
import java.io.IOException
import java.net.URLEncoder
import java.time.DateTimeException
import java.time.OffsetDateTime
import java.util.NoSuchElementException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

const val RATES_BASE_URL = "https://rates.example/api"

internal const val CONNECT_TIMEOUT_MS = 4000
internal const val READ_TIMEOUT_MS = 6000
private const val MAX_CURRENCIES_IN_PING = 99
internal const val MAX_BODY_BYTES = 64 * 1024
private const val SNAPSHOT_KEY = "rates.snapshot"

/** Read at most [limit] bytes of a response, refusing to hold an unbounded
 *  body no matter how the caller got it. */
internal fun readAtMost(input: java.io.InputStream, limit: Int): String {
    val out = java.io.ByteArrayOutputStream()
    val buffer = ByteArray(8 * 1024)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        out.write(buffer, 0, read)
        // Checked after each write, so exactly limit bytes pass: eight full 8 KiB reads reach
        // 65536 and continue, and one more byte throws.
        if (out.size() > limit) throw IOException("rates response over $limit bytes")
    }
    // Bytes are decoded as UTF-8 whatever the response declares.
    return out.toString(Charsets.UTF_8.name())
}
private const val USER_RATE_PREFIX = "rate.user."

private const val HOUR_MS = 60L * 60L * 1000L

/** Refetch only when the snapshot is more than three hours old. */
private const val MAX_AGE_MS = 3L * HOUR_MS

/** After a failure, wait fifteen minutes before asking again. */
private const val RETRY_WAIT_MS = 15L * 60L * 1000L

/** Decide from the stored snapshot and the last fetch times alone whether to fetch. */
fun isFetchDue(
    snapshot: RatesSnapshot?,
    lastFailureAtMs: Long?,
    lastSuccessAtMs: Long?,
    nowMs: Long,
): Boolean {
    // A recent failure holds off retrying for fifteen minutes.
    if (lastFailureAtMs != null && nowMs - lastFailureAtMs < RETRY_WAIT_MS) return false

    // A fetch that succeeded within the last three hours counts as fresh,
    // whatever the snapshot's fetchedAt says.
    if (lastSuccessAtMs != null && nowMs - lastSuccessAtMs < MAX_AGE_MS) return false

    // No snapshot and no recent success or failure means a fetch is due.
    if (snapshot == null) return true
    // With fetchedAt ninety minutes ahead, ageMs is -5,400,000, below -3,600,000, so a fetch is
    // due.
    val ageMs = nowMs - snapshot.fetchedAt.toEpochMilli()
    // More than three hours old, or fetched more than an hour in the future,
    // triggers a fetch.
    return ageMs !in -HOUR_MS..MAX_AGE_MS
}

/**
 * The ping URL with its query built once, here, so the exact shape is tested.
 * Values are percent-encoded, so a space or an ampersand inside one cannot
 * corrupt the query.
 */
fun ratesUrl(usage: UsageInfo): String {
    val params = listOf(
        "i" to usage.installId,
        "v" to usage.versionName,
        "p" to "android",
        "l" to usage.language,
        "b" to usage.baseCurrency,
        "n" to usage.currencyCount.toString(),
        "t" to usage.bookTypes.joinToString(","),
    )
    // URLEncoder uses form encoding: "en US" becomes "en+US", and the comma joining book types
    // becomes "%2C".
    val query = params.joinToString("&") { (key, value) ->
        "$key=" + URLEncoder.encode(value, "UTF-8")
    }
    return "${System.getProperty("garnotec.rates_url", RATES_BASE_URL)}/v1/rates?$query"
}

/** Parse a rates body, or return null when it is malformed. */
fun parseRatesSnapshot(json: String): RatesSnapshot? = try {
    // A JSON syntax error, a non-object body or a non-primitive field surfaces as
    // IllegalArgumentException, a missing key from getValue as NoSuchElementException, and a bad
    // timestamp as DateTimeException.
    val root = Json.parseToJsonElement(json).jsonObject
    RatesSnapshot(
        asOf = OffsetDateTime.parse(root.getValue("asOf").jsonPrimitive.content).toInstant(),
        fetchedAt = OffsetDateTime.parse(root.getValue("fetchedAt").jsonPrimitive.content).toInstant(),
        rates = root.getValue("rates").jsonObject
            .mapValues { it.value.jsonPrimitive.content },
        rawJson = json,
    )
} catch (_: IllegalArgumentException) {
    null
} catch (_: java.time.DateTimeException) {
    null
} catch (_: NoSuchElementException) {
    null
}

/** Accept only a snapshot whose USD rate is exactly "1". */
fun isAcceptableResponse(snapshot: RatesSnapshot): Boolean = snapshot.rates["USD"] == "1"

// Online exchange rates, stored in the settings table next to the user's own
// per-currency overrides.
class RatesRepository(
    private val database: PowerSyncDatabase,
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
                        snapshot = storedSnapshot(),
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
            versionName = versionName,
            language = language,
            baseCurrency = baseCurrency,
            currencyCount = minOf(count, MAX_CURRENCIES_IN_PING),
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
