package app.garnotec.android.data

import java.io.IOException
import java.net.URLEncoder
import java.time.DateTimeException
import java.time.OffsetDateTime
import java.util.NoSuchElementException
import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

const val RATES_BASE_URL = "https://rates.example/api"

private const val CONNECT_TIMEOUT_MS = 4000
private const val READ_TIMEOUT_MS = 6000
private const val MAX_CURRENCIES_IN_PING = 99
private const val MAX_BODY_BYTES = 64 * 1024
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

/** Decide from the data on disk alone whether to fetch. */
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
    return "$RATES_BASE_URL/v1/rates?$query"
}

/** Parse a rates body, or return null when it is malformed. */
fun parseRatesSnapshot(json: String): RatesSnapshot? = try {
    // A JSON syntax error, a non-object body or a non-primitive field surfaces as
    // IllegalArgumentException, a missing key from getValue as NoSuchElementException, and a bad
    // timestamp as DateTimeException.
    val obj = Json.parseToJsonElement(json).jsonObject
    RatesSnapshot(
        asOf = OffsetDateTime.parse(obj.getValue("asOf").jsonPrimitive.content).toInstant(),
        fetchedAt = OffsetDateTime.parse(obj.getValue("fetchedAt").jsonPrimitive.content).toInstant(),
        rates = obj.getValue("rates").jsonObject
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
