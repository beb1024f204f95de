/*
 * Runs RatesRepository through HttpRatesApi against a local RatesServer. It checks that when a
 * later answer has no USD line at rate 1, the snapshot's stored raw JSON stays as it was.
 */
package app.garnotec.android.data

import android.app.Application
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RatesRefreshTest {
    @Test
    fun anAnswerWithoutTheDollarAtOneKeepsTheStoredSnapshot() = runBlocking<Unit> {
        val db = testDatabase(this)
        RatesServer("USD 1\nEUR 0.95\n").use { server ->
            val rates = RatesRepository(db, HttpRatesApi())
            rates.refreshNow("1", "en", "EUR")
            val stored = rates.state().first().snapshot!!
            assertEquals(mapOf("USD" to "1", "EUR" to "0.95"), stored.rates)
            // The new answer omits USD, so the refresh must not replace the snapshot stored above.
            server.file.writeText("EUR 0.9\n")
            rates.refreshNow("1", "en", "EUR")
            assertEquals(stored.rawJson, rates.state().first().snapshot!!.rawJson)
        }
        db.close()
    }
}
