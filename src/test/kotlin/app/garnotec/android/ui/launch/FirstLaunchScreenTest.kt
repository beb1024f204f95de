/*
 * Checks that Start on the first-launch screen creates a book of the chosen type, makes it current
 * and moves on to the pad. The third test holds the database with an open write so Start cannot
 * finish. It then saves the activity's state through a parcel, destroys the activity, lets the
 * write go and builds a new activity from the restored bundle, where Start must work again.
 */
package app.garnotec.android.ui.launch

import android.os.Bundle
import android.os.Parcel
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import app.garnotec.android.GarnotecApp
import app.garnotec.android.MainActivity
import app.garnotec.android.data.BookRepository
import app.garnotec.android.data.BookType
import app.garnotec.android.ui.home.waitForTag
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
class FirstLaunchScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startCreatesAHomeBook() = start(BookType.HOME)

    @Test fun startCreatesAShopBook() = start(BookType.SHOP)

    @Test fun startIsTappableAgainInAProcessRecreatedWhileStarting() {
        rule.waitForTag("start")
        val db = runBlocking { ApplicationProvider.getApplicationContext<GarnotecApp>().database.await() }
        // A write in progress holds the database, so the tapped Start waits for it.
        val held = CompletableDeferred<Unit>()
        val release = CompletableDeferred<Unit>()
        // held completes once the transaction is running, and release keeps the transaction open
        // until the test lets it go.
        val writer = CoroutineScope(Dispatchers.IO).launch { db.writeTransactionAsync { held.complete(Unit); release.await() } }
        // Waiting here makes sure the database is already held when Start is tapped.
        runBlocking { held.await() }
        rule.onNodeWithTag("start").performClick()
        // The system keeps the screen's state as a parcel, and the process and its attempt end.
        val saved = Bundle()
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(rule.activity, saved) }
        // The bundle is written into a Parcel and read back, so only what survives that flattening
        // reaches the new activity. setDataPosition(0) rewinds the parcel before the read.
        val parcel = Parcel.obtain().apply { saved.writeToParcel(this, 0); setDataPosition(0) }
        // The app's class loader lets the restored bundle read back the app's own classes stored
        // in it.
        val restored = Bundle.CREATOR.createFromParcel(parcel).apply { classLoader = MainActivity::class.java.classLoader }
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        release.complete(Unit)
        // Joining ends the held write before the new activity is built.
        runBlocking { writer.join() }
        Robolectric.buildActivity(MainActivity::class.java).setup(restored)
        start(BookType.HOME)
    }

    private fun start(type: BookType) {
        rule.waitForTag("start")
        rule.onNodeWithTag("booktype-${type.raw}").performClick()
        rule.onNodeWithTag("start").performClick()
        // The new book is the current one, so the app moves on to the pad.
        rule.waitForTag("pad-screen")
        val db = runBlocking { ApplicationProvider.getApplicationContext<GarnotecApp>().database.await() }
        val book = runBlocking { BookRepository(db).currentBook().first() }
        assertEquals(type, book!!.type)
        // The name is stored as a text key built from the type's raw value, not as display text.
        assertEquals("book.default_name.${type.raw}", book.name)
    }
}
