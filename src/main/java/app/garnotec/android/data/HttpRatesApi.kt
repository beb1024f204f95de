/*
 * Downloads a rates body over HTTP, failing with IOException on any non-200 status, and passes the
 * body through readAtMost with MAX_BODY_BYTES.
 */
package app.garnotec.android.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** The real rates download. Blocking I/O runs on [Dispatchers.IO]. */
class HttpRatesApi : RatesApi {

    override suspend fun get(url: String): String = withContext(Dispatchers.IO) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // Timeouts are set before responseCode, which is what opens the connection.
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("rates answered ${connection.responseCode}")
            }
            connection.inputStream.use { input -> readAtMost(input, MAX_BODY_BYTES) }
        } finally {
            // Runs on success and on failure alike, so the connection is always released.
            connection.disconnect()
        }
    }
}
